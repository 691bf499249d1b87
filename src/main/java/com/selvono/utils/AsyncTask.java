package com.selvono.utils;

/**
 * 应用内的异步任务基类（与 android.os.AsyncTask 相同的接口），加载框 ProgressDialog 用它取消任务。
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
