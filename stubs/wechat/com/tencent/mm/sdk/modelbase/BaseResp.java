/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry serves.
 * Sign-in and billing service, plain stand-in: WeChat is not installed, so no request reaches it,
 * nothing is paid and no callback signs anyone in.
 */
package com.tencent.mm.sdk.modelbase;

/** A response from WeChat; errCode 0 means done. */
public abstract class BaseResp {

    public int errCode;
}
