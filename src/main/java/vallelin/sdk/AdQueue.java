package vallelin.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Advertisements in insertion order with no duplicates. Every public method locks this instance.
 */
public class AdQueue {

	private List<Advertisement> queue = new ArrayList<Advertisement>();
	
	//
	///     Adds the advertisement to the queue, if one is not already there.
	///
	//
	public synchronized void add(Advertisement ad) {
		// The check and the add hold the same lock, so two threads can't both insert one ad.
		// Sameness follows Advertisement.equals.
		if(!queue.contains(ad))
			queue.add(ad);
	}

	public synchronized int size() {
		return queue.size();
	}
	
	//
	///     Removes the first occurrence of the advertisement from the queue.
	///
	///     - parameter ad: The advertisement to remove from the queue.
	///     - returns: returns true if the ad was found and removed.
	///
	//
	public synchronized boolean remove(Advertisement ad) {
		return queue.remove(ad);
	}
	
	/**
	 * Returns null on an empty queue instead of throwing.
	 */
	public synchronized Advertisement first() {
		if(!available()) {
			return null;
		}
		return queue.get(0);
	}
	
	public synchronized List<Advertisement> all() {
		// A copy, so callers can iterate without the lock and edits to it leave the queue alone.
		return new ArrayList<Advertisement>(queue);
	}
	
	public synchronized boolean available() {
		return queue.size() > 0;
	}
}
