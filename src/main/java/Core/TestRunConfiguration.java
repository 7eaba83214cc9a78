/*
 * Holds the settings for one test run: the Applitools config file, a driver configurator, an
 * optional viewport, download and JSON report targets, and labels. JobExecutor fills one instance
 * per configuration element and clones it once per viewport. Because the copy constructor shares
 * the collections, only the config file, driver configurator and viewport can be changed on one
 * clone without the change showing in the others.
 */
package Core;

import Utils.Lableable;
import Utils.ViewPort;
import Utils.XMLHandler;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.w3c.dom.Node;

public class TestRunConfiguration implements Lableable {
	
	private String applitoolsConfigFile;
	private DriverConfigurator driverConfigurator;
	private ViewPort viewport = null;
	private LinkedList<String> downloadDiffsLocations;
	private LinkedList<String> downloadCurrentsLocations;
	private LinkedList<String> downloadBaselinesLocations;
	private HashMap<String, String> jsonReportLocations;
	private HashSet<String> lables;
	
	public TestRunConfiguration(){
		downloadDiffsLocations = new LinkedList<>();
		downloadCurrentsLocations = new LinkedList<>();
		downloadBaselinesLocations = new LinkedList<>();
		jsonReportLocations = new HashMap<>();
		lables = new HashSet<>();
	}
	
	/**
	 * Copies references only: the download lists, report map and label set are the same objects as
	 * in the source, so an addition through either instance is seen by both.
	 */
	public TestRunConfiguration(TestRunConfiguration testRunConfiguration) {
		this.applitoolsConfigFile = testRunConfiguration.applitoolsConfigFile;
		this.driverConfigurator = testRunConfiguration.driverConfigurator;
		this.viewport = testRunConfiguration.viewport;
		this.downloadDiffsLocations = testRunConfiguration.downloadDiffsLocations;
		this.downloadCurrentsLocations = testRunConfiguration.downloadCurrentsLocations;
		this.downloadBaselinesLocations = testRunConfiguration.downloadBaselinesLocations;
		this.jsonReportLocations = testRunConfiguration.jsonReportLocations;
		this.lables = testRunConfiguration.lables;
	}

	public void setApplitoolsConfigFile(String applitoolsConfigFile){
		this.applitoolsConfigFile = applitoolsConfigFile;
	}
	
	public String getApplitoolsConfigFile(){
		return applitoolsConfigFile;
	}
	
	public void setViewportSize(ViewPort viewport) {
		this.viewport = viewport;		
	}
	
	/**
	 * The node's text is tried as a file path; if a file exists there, the path is passed along
	 * with the node, otherwise the node alone is used.
	 */
	public void setDriverConfigurator(Node nNode)throws Exception{
		String value = XMLHandler.getTextContent(nNode, null);
		File fXmlFile;
		fXmlFile = new File(value);
		if (fXmlFile.exists()){
			driverConfigurator = new DriverConfigurator(value, nNode);
		}
		else{
			driverConfigurator = new DriverConfigurator(nNode);
		}		
	}

	public DriverConfigurator getDriverConfigurator() {
		return driverConfigurator;
	}

	public void addDownloadDiffsLocation(String location) {
		downloadDiffsLocations.add(location);	
	}
	
	public void addDownloadCurrentsLocation(String location) {
		downloadCurrentsLocations.add(location);	
	}
	
	public void addDownloadBaselinesLocation(String location) {
		downloadBaselinesLocations.add(location);	
	}
	
	/**
	 * Keyed by report name, so a repeated name replaces the earlier location.
	 */
	public void addJsonReportLocation(String location, String name) {
		jsonReportLocations.put(name , location);	
	}
	
	/**
	 * These getters return the live lists, which clones also share.
	 */
	public LinkedList<String> getDownloadDiffsLocations(){
		return this.downloadDiffsLocations;
	}

	public LinkedList<String> getDownloadBaselinesLocations() {
		return this.downloadBaselinesLocations;
	}

	public LinkedList<String> getDownloadCurrentsLocations() {
		return this.downloadCurrentsLocations;
	}

	public boolean hasDownloadRequests() {
		// True when at least one of the four targets has an entry.
		if (downloadBaselinesLocations.size() + downloadCurrentsLocations.size() + downloadDiffsLocations.size() + jsonReportLocations.size() > 0){
			return true;
		}
		return false;
	}
	
	@Override
	public void addLables(HashSet<String> lables) {
		// Merges into the label set that clones of this configuration share.
		this.lables.addAll(lables);
	}

	@Override
	public HashSet<String> getLables() {
		// A new set on each call, combining this configuration's labels with the viewport's, so
		// callers can change it without touching this configuration.
		HashSet<String> allLables = new HashSet<>();
		allLables.addAll(this.lables);
		if (this.viewport != null){
			allLables.addAll(this.viewport.getLables());
		}
		return allLables;
	}
	
	@Override
    public TestRunConfiguration clone(){
        // Overrides Object.clone without calling super.clone, giving the shallow copy made by the
        // copy constructor.
        return new TestRunConfiguration(this);
    }
	
	public ViewPort getViewPort() {
		return viewport;
	}

	public HashMap<String, String> getJsonReportsRequest() {
		return jsonReportLocations;
	}

}
