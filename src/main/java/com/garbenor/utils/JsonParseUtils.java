package com.garbenor.utils;

import com.garbenor.core.IDObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds objects from JSON by reflection: the id goes through the (String id) constructor, then
 * every field whose name (or JsonAnnotation key) is in the JSON gets the value.
 */
public class JsonParseUtils {

	/**
	 * The id is read from the keys of the class's JsonImplementation ("id" without one). Throws
	 * when none of them is present.
	 */
	public static <T> T buildObject(Class<T> c,JSONObject json) throws Exception{
		JsonImplementation impl = c.getAnnotation(JsonImplementation.class);
		String idKeys = impl == null ? "id" : impl.idJsonKey();
		String key = findKey(json, idKeys.split(","));
		if(key == null){
			throw new JSONException("no id key " + idKeys + " for " + c.getName());
		}
		Constructor<T> constructor = c.getDeclaredConstructor(String.class);
		constructor.setAccessible(true);
		T t = constructor.newInstance(json.getString(key));
		parse(json, t);
		return t;
	}
	
	/**
	 * Fills the fields of the object and of its superclasses, private ones included, leaving
	 * static and final fields and those of IDObject (the id is the constructor's) alone. A field
	 * whose key is absent or null keeps its value.
	 */
	public static void parse(JSONObject json,Object o){
		for(Class<?> c = o.getClass(); c != null && c != Object.class && c != IDObject.class; c = c.getSuperclass()){
			for(Field field : c.getDeclaredFields()){
				int modifiers = field.getModifiers();
				if(Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()){
					continue;
				}
				JsonAnnotation annotation = field.getAnnotation(JsonAnnotation.class);
				String key = annotation == null ? 
						findKey(json, field.getName()) : 
						findKey(json, (annotation.jsonKey() + "," + field.getName()).split(","));
				if(key == null){
					continue;
				}
				try {
					setValue(field, o, json.get(key));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * An empty list when the key holds no array.
	 */
	public static <T> List<T> parseArrays(JSONObject json,String key,Class<T> c) throws Exception{
		List<T> list = new ArrayList<T>();
		JSONArray array = json.optJSONArray(key);
		if(array != null){
			for(int i = 0; i < array.length(); i++){
				list.add(buildObject(c, array.getJSONObject(i)));
			}
		}
		return list;
	}
	
	private static String findKey(JSONObject json,String... keys){
		for(String key : keys){
			key = key.trim();
			if(json.has(key) && !json.isNull(key)){
				return key;
			}
		}
		return null;
	}
	
	/**
	 * Converts to the field's type: String, the number types and boolean ("1"/"true" and non-zero
	 * numbers are true). A field of any other type is left alone.
	 */
	private static void setValue(Field field,Object o,Object value) throws Exception{
		Class<?> type = field.getType();
		Object v;
		if(type == String.class){
			v = value.toString();
		}else if(type == int.class || type == Integer.class){
			v = value instanceof Number ? ((Number)value).intValue() : (int)Double.parseDouble(value.toString().trim());
		}else if(type == long.class || type == Long.class){
			v = value instanceof Number ? ((Number)value).longValue() : (long)Double.parseDouble(value.toString().trim());
		}else if(type == double.class || type == Double.class){
			v = value instanceof Number ? ((Number)value).doubleValue() : Double.parseDouble(value.toString().trim());
		}else if(type == float.class || type == Float.class){
			v = value instanceof Number ? ((Number)value).floatValue() : Float.parseFloat(value.toString().trim());
		}else if(type == boolean.class || type == Boolean.class){
			if(value instanceof Boolean){
				v = value;
			}else if(value instanceof Number){
				v = ((Number)value).doubleValue() != 0;
			}else{
				String s = value.toString().trim();
				v = "1".equals(s) || "true".equalsIgnoreCase(s);
			}
		}else{
			return;
		}
		field.setAccessible(true);
		field.set(o, v);
	}
}
