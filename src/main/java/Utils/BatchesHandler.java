/*
 * Gives out BatchInfo objects so that repeated requests for one batch name carry the id made by
 * the first request. The name-to-id map lives in the instance shared through getInstance.
 */
package Utils;

import com.applitools.eyes.BatchInfo;

import java.util.HashMap;

public class BatchesHandler {
	
	private static BatchesHandler batchesHandler = null;
	private HashMap<String, String> batches;
	
	public static synchronized BatchesHandler getInstance() {
		if (batchesHandler == null)
			batchesHandler = new BatchesHandler();
		return batchesHandler;
	}

	public BatchesHandler() {
		batches = new HashMap<String,String>();
	}
	
	public synchronized BatchInfo getBatch(String batchName) {
		// A fresh BatchInfo is built on every call, and only its id is replaced by the stored one.
		BatchInfo batchInfo = new BatchInfo(batchName);
		if(!batches.containsKey(batchName))
			batches.put(batchName, batchInfo.getId());
		else
			batchInfo.setId(batches.get(batchName));
		return batchInfo;
	}
}
