/*
 * Keeps six lazily created, process-wide key-value stores: global, execution and
 * configuration-group strings, Chrome options, and configuration and action-block XML nodes.
 * Callers fill a store with addVariable and read it by key or through its live map. XMLHandler
 * reads the global and execution stores when it resolves text. The private constructor leaves
 * these static accessors as the only way to reach a store.
 */
package Utils;

import java.util.HashMap;

import org.openqa.selenium.chrome.ChromeOptions;
import org.w3c.dom.Node;

public class Holders<K, V> {
	private static Holders<String, String> globalVariablesHolder = null;
	private static Holders<String, ChromeOptions> chromeOptionsHolder = null;
	private static Holders<String, Node> configurationNodesHolder = null;
	private static Holders<String, String> configurationGroupsHolder = null;
	private static Holders<String, String> executionVariablesHolder = null;
	private static Holders<String, Node> actionBlocksHolder = null;
	
	private HashMap<K, V> variables;
	
	private Holders(){
		variables = new HashMap<K, V>();
	}
	
	public static Holders<String, Node> getConfigurationNodesHolderInstance(){
		if(configurationNodesHolder == null)
			configurationNodesHolder = new Holders<String, Node>();
		return configurationNodesHolder;
	}
	
	public static Holders<String, String> getConfigurationGroupsHolder(){
		if(configurationGroupsHolder == null)
			configurationGroupsHolder = new Holders<String, String>();
		return configurationGroupsHolder;
	}
	
	public static Holders<String, String> getGlobalVariablesHolderInstance(){
		if(globalVariablesHolder == null)
			globalVariablesHolder = new Holders<String,String>();
		return globalVariablesHolder;
	}
	
	public static Holders<String, String> getExecutionVariablesHolderInstance(){
		if(executionVariablesHolder == null)
			executionVariablesHolder = new Holders<String,String>();
		return executionVariablesHolder;
	}
	
	public static Holders<String, ChromeOptions> getChromeOptionsHolderInstance(){
		if(chromeOptionsHolder == null)
			chromeOptionsHolder = new Holders<String, ChromeOptions>();
		return chromeOptionsHolder;
	}
	
	public static Holders<String, Node> getActionBlocksHolder(){
		if(actionBlocksHolder == null)
			actionBlocksHolder = new Holders<String, Node>();
		return actionBlocksHolder;
	}
	
	/**
	 * The first value wins, so adding "x"->"1" and then "x"->"2" keeps "1" and returns false.
	 */
	public boolean addVariable(K key, V value) {
		if(variables.containsKey(key))
			return false;
		variables.put(key, value);
		return true;
	}
	
	/**
	 * A key that was never added, or one stored with a null value, gives null.
	 */
	public V getVariableValue(String key) {
		return variables.get(key);
	}
	
	/**
	 * Hands out the backing map itself, so callers see later additions and can write to it
	 * directly without the duplicate check.
	 */
	public HashMap<K, V> getMap(){
		return variables;
	}
}
