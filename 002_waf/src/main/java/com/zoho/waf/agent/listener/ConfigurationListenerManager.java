/*
 * Keeps a static registry that maps each ConfigType to its own listener list, capped at 40
 * registrations in total. The add methods validate their arguments, then hand each key and
 * listener pair to populateListener. populateListener creates a key's list on first use and adds a
 * given listener only once per key. parseDataToNotify reads a JSON array of key and data entries
 * and calls every listener registered for each data object. It stops and returns false at the
 * first unknown key or the first listener that throws.
 */
package com.zoho.waf.agent.listener;

import com.zoho.waf.util.function.BiConsumerWithException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationListenerManager {

	private static final Logger LOGGER = Logger.getLogger(ConfigurationListenerManager.class.getName());



	/**
	 * A key whose list has become empty through removals gets a fresh list on its next add.
	 */
	private static Map<ConfigType, List<BiConsumerWithException<ConfigType, JSONObject>>> configTypeVsListeners = new HashMap<ConfigType, List<BiConsumerWithException<ConfigType, JSONObject>>>();

	private static final int LISTENER_LIMIT = 40;

	/**
	 * Counts registrations across all keys, so one listener added under three keys counts three
	 * times. It rises only on a real add and falls only on a successful removal.
	 */
	private static int listenerCount = 0;


	public static void addListener(ConfigType key, BiConsumerWithException<ConfigType, JSONObject> listener) {
		// This early check fails only if the limit is already reached. populateListener checks
		// again before each add.
		checkListenerLimitation();
		isValidConfigurationType(key);
		isValidListener(listener);
		populateListener(key, listener);
	}

	/**
	 * A null key inside the set is logged and skipped, not thrown. Because the limit is rechecked
	 * per key, a count of 39 with three keys registers the first key (count reaches 40), then
	 * throws on the second, leaving one registration in place.
	 */
	public static void addListener(Set<ConfigType> keys, BiConsumerWithException<ConfigType, JSONObject> listener) {
		checkListenerLimitation();
		isValidListener(listener);
		isValidConfigurationTypes(keys);
		Iterator<ConfigType> keyIterator = keys.iterator();
		while(keyIterator.hasNext()) {
			ConfigType key = keyIterator.next();
			if(key == null) {
				LOGGER.log(Level.SEVERE, "key is null");
				continue;
			}
			populateListener(key, listener);
		}
	}

	/**
	 * Null entries in the list are logged and skipped. The per-add limit check can stop the loop
	 * partway, as with the set overload.
	 */
	public static void addListeners(ConfigType key, List<BiConsumerWithException<ConfigType, JSONObject>> listeners) {
		checkListenerLimitation();
		isValidConfigurationType(key);
		isValidListeners(listeners);
		Iterator<BiConsumerWithException<ConfigType, JSONObject>> listenerIterator = listeners.iterator();
		while(listenerIterator.hasNext()) {
			BiConsumerWithException<ConfigType, JSONObject> listener = listenerIterator.next();
			if(listener == null) {
				LOGGER.log(Level.SEVERE, "listener is null");
				continue;
			}
			populateListener(key, listener);
		}
	}

	/**
	 * Returns false when the key has no listeners or the listener is not found. List.remove
	 * matches by equals and removes one occurrence.
	 */
	public static boolean removeListenerForKey(ConfigType key,BiConsumerWithException<ConfigType, JSONObject> listener) {
		isValidConfigurationType(key);
		isValidListener(listener);
		List<BiConsumerWithException<ConfigType, JSONObject>> listeners = configTypeVsListeners.get(key);
		if (listeners == null ||listeners.isEmpty()) {
			return false;
		}
		boolean status = listeners.remove(listener);
		if(status) {
			listenerCount--;
		}
		return status;
	}

	/**
	 * contains uses equals, so adding the same listener under the same key again does nothing and
	 * does not count toward the limit.
	 */
	private static void populateListener(ConfigType key, BiConsumerWithException<ConfigType, JSONObject> listener) {
		List<BiConsumerWithException<ConfigType, JSONObject>> listeners = configTypeVsListeners.get(key);
		if (listeners == null || listeners.isEmpty()) {
			listeners = new ArrayList<BiConsumerWithException<ConfigType, JSONObject>>();
			configTypeVsListeners.put(key, listeners);
		}
		if (!listeners.contains(listener)) {
			checkListenerLimitation();
			listeners.add(listener);
			listenerCount++;
		}
	}

	/**
	 * Listeners run in registration order. The first exception is logged, skips the remaining
	 * listeners for this value and makes notify return false.
	 */
	private static boolean notify(ConfigType key, JSONObject value) {
		List<BiConsumerWithException<ConfigType, JSONObject>> listeners = configTypeVsListeners.get(key);
		if (listeners == null || listeners.isEmpty()) {
			LOGGER.log(Level.FINEST,"No listeners found for the given key : {0}", key.name());
			return false;
		}
		Iterator<BiConsumerWithException<ConfigType, JSONObject>> wafListenerIterator = listeners.iterator();
		while(wafListenerIterator.hasNext()) {
			BiConsumerWithException<ConfigType, JSONObject> listener = wafListenerIterator.next();			
			try {
				listener.accept(key, value);				
			}catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while notifying, for key "+ key + "and value " + value + "with listener " + listener, e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Expects an array such as [{"key":<ConfigType name>,"data":[{...},{...}]}], and every entry
	 * must carry a data array of JSON objects. Notifications already delivered for earlier values
	 * stay delivered when a later one fails. Text that is not a JSON array makes the JSONArray
	 * constructor throw.
	 */
	public static boolean parseDataToNotify(String data) {
		JSONArray dataObj = new JSONArray(data);
		Iterator<Object> dataObjIterator = dataObj.iterator();
		while(dataObjIterator.hasNext()) {
			JSONObject notificationData = (JSONObject) dataObjIterator.next();
			String keyString = notificationData.optString("key");
			ConfigType key = null;
			try {
				// valueOf needs the exact constant name, so an unknown or misspelled key ends all
				// parsing with false.
				key = ConfigType.valueOf(keyString);
			} catch (IllegalArgumentException e) {
				LOGGER.log(Level.SEVERE, "Invalid Config Type, key : "+keyString, e);			
				return false;
			}
			JSONArray valueArray = notificationData.optJSONArray("data");
			Iterator<Object> valueArrayIterator = valueArray.iterator();
			while(valueArrayIterator.hasNext()) {
				JSONObject value = (JSONObject) valueArrayIterator.next();
				if(!notify(key, value)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Passes while the count is below 40. Registration 40 is allowed (count 39 becomes 40) and the
	 * next one throws IllegalStateException.
	 */
	private static void checkListenerLimitation() {
		if(listenerCount < LISTENER_LIMIT) {
			return;
		}
		LOGGER.log(Level.SEVERE, "Listener limit ({0}) has been reached, cannot add more listeners", LISTENER_LIMIT);
		throw new IllegalStateException("Listener limit has been reached");			
	}

	private static void isValidConfigurationType(ConfigType configurationType) {
		if(configurationType==null) {
			throw new IllegalArgumentException("Configuration Type is null");
		}
	}

	private static void isValidListener(BiConsumerWithException<ConfigType, JSONObject> listener) {
		if(listener==null) {
			throw new IllegalArgumentException("listener is null");			
		}
	}

	/**
	 * An empty set is rejected as well as a null one, both with the same message.
	 */
	private static void isValidConfigurationTypes(Set<ConfigType> configurationTypes) {
		if(configurationTypes==null) {
			throw new IllegalArgumentException("Configuration types set is null");
		}
		if(configurationTypes.isEmpty()) {
			throw new IllegalArgumentException("Configuration types set is null");
		}
	}

	private static void isValidListeners(List<BiConsumerWithException<ConfigType, JSONObject>> listeners) {
		if(listeners==null) {
			throw new IllegalArgumentException("listeners list is null");
		}
		if(listeners.isEmpty()) {
			throw new IllegalArgumentException("listeners list is empty");
		}
	}


}
