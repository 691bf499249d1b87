/*
 * Caches ModuleFunc records from the local LitePal database in a map keyed by each record's key,
 * and checks whether a function's unpacked package exists on disk. getInstance creates the shared
 * instance lazily with double-checked locking.
 */
package com.selvono.app.main.utils;

import com.selvono.entity.ModuleFunc;
import com.selvono.net.FilePathUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class FunctionManager {

	private static FunctionManager mInstance;
	
	private Map<String,ModuleFunc> mFunctions;
	
	public FunctionManager(){
		mFunctions = new HashMap<String, ModuleFunc>();
	}
	
	public static FunctionManager getInstance(){
		if(mInstance == null){
			synchronized(FunctionManager.class){
				if(mInstance == null){
					mInstance = new FunctionManager();
				}
			}
		}
		return mInstance;
	}
	
	public boolean isFunctionExists(String key){
		// A function counts as present when <unzip dir>/<key>/index.html exists.
		String path=FilePathUtils.getInstance().getDefaultUnzipFile()+"/"+key+"/index.html";
    	File unZipFile=new File( path );
    	return unZipFile.exists(); 
	}
	
	public ModuleFunc getFunction(String key){
		// Loading is lazy: with no records in the database the map stays empty and every call
		// queries again. A repeated key keeps the last record loaded.
		if(mFunctions.size()==0){
			loadFunctions();
		}
		
		return mFunctions.get(key);
	}
	
	public void loadFunctions(){
		List<ModuleFunc> funcs = DataSupport.findAll(ModuleFunc.class);
		for(ModuleFunc func: funcs){
			mFunctions.put(func.getKey(), func);
		}
		
	}
}
