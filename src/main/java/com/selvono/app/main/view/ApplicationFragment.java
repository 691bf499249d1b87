/*
 * Second main-screen tab that lists each module as a header with a grid of its functions. Every
 * module is read again with its functions, and the public package is removed from each list.
 * Modules left with no function are dropped. The rest are sorted and handed to ApplicationAdapter,
 * which opens a function when it is tapped.
 */
package com.selvono.app.main.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.panda.safe.R;
import com.selvono.adapter.ApplicationAdapter;
import com.selvono.entity.Module;
import com.selvono.entity.ModuleFunc;

import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 主界面第二个标签：按模块列出全部功能（模块标题 + 功能格子），点击打开功能
 */
public class ApplicationFragment extends Fragment {

    private ApplicationAdapter mAdapter;

    public ApplicationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_application, container, false);
        ListView listView = (ListView) view.findViewById(R.id.application_list);
        // 每个模块连同它的功能一起读出；首页公共包（PUBLICPACKAGE）不列出，没有其他功能的模块也不列出
        List<Module> modules = new ArrayList<Module>();
        for (Module module : DataSupport.findAll(Module.class)) {
            // Passing true loads the module's linked functions, which the first findAll does not
            // fetch.
            Module full = DataSupport.where("mid = ?", module.getMid()).findFirst(Module.class, true);
            List<ModuleFunc> funcs = new ArrayList<ModuleFunc>();
            for (ModuleFunc func : full.getFuncs()) {
                if (!"PUBLICPACKAGE".equals(func.getStatus())) {
                    funcs.add(func);
                }
            }
            if (!funcs.isEmpty()) {
                full.setFuncs(funcs);
                modules.add(full);
            }
        }
        // The order comes from Module's own natural ordering.
        Collections.sort(modules);
        mAdapter = new ApplicationAdapter(getActivity(), modules, R.layout.item_module);
        listView.setAdapter(mAdapter);
        return view;
    }
}
