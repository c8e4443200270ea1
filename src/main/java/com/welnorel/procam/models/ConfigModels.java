/*
 * Turns a JSON reply string into a map of configuration entries keyed by name. The constructor
 * casts its argument to String and parses it with JSONUtilities, then setConfigModelsInfo walks
 * the "param" list, where each element is a map holding one name and value. Each pair becomes a
 * PrencesMode stored under its name, and getConfigMap hands out that same map.
 */
package com.welnorel.procam.models;

import com.welnorel.procam.json.JSONException;
import com.welnorel.procam.json.JSONUtilities;
import com.welnorel.procam.utils.Logi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConfigModels implements Serializable {
    private static final long serialVersionUID = 1L;
    HashMap<String,PrencesMode> configMap = new HashMap<String,PrencesMode>();
    @SuppressWarnings("rawtypes")
	public ConfigModels(Object object) throws JSONException {
        HashMap temp = (HashMap)JSONUtilities.parse(((String)object));
        setConfigModelsInfo(temp);
    }
    public HashMap<String,PrencesMode> getConfigMap(){
    	Logi.x("configList + "+configMap);
    	return configMap;
    }  
  
    private void setConfigModelsInfo(HashMap temp){
       
        ArrayList<Map<String,String>> options =  (ArrayList<Map<String, String>>) temp.get("param");
        // With no "param" list the map stays empty.
        if(options!=null){
            Iterator<Map<String,String>> it = options.iterator();
            while(it.hasNext()){
                Map<String,String> map =  it.next();
               
                // The set and collection print as "[name]" and "[value]", and the substring calls
                // strip the brackets; an element with two entries would give "a, b".
                String key= map.keySet().toString();
                String values = map.values().toString();
                key= key.substring(1, key.length()-1);
                values=values.substring(1, values.length()-1);
                PrencesMode model= new PrencesMode();
                model.setDef_str(key);
                model.setDef_str_value(values);
                // A name seen again replaces the earlier entry.
                configMap.put(key, model);
            }
        }
    }

}
