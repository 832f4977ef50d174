/*
 * An ordered list of LscmsObject in which every method is synchronized on the list itself, so
 * calls from different threads are serialized.
 */
package com.lanvobex.lib.lscms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

@SuppressWarnings({"UnusedDeclaration"})
public class LscmsObjectList {

	ArrayList<LscmsObject> mObjects = new ArrayList<LscmsObject>();
	
	public synchronized void addObject(LscmsObject object){
		mObjects.add(object);
	}
	
	public synchronized int getObjectCount(){
		return mObjects.size();
	}
	
	public synchronized LscmsObject getObject(int i) {
		return mObjects.get(i);
	}

	// A linear scan that returns the first object with this id, or null.
	public synchronized LscmsObject getObjectByID(int id){
		for (LscmsObject object : mObjects)
		{
			if (object.getId() == id){
				return object;
			}
		}
		return null;
	}

	// If an id appears twice, the revision of the later object wins.
	public synchronized HashMap<Integer,Integer> getIdRevisionMap(){
		HashMap<Integer,Integer> map = new HashMap<Integer, Integer>();
		for (LscmsObject object : mObjects)
		{
			map.put(object.getId(), object.getRevision());
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	public synchronized void sort(Comparator<? extends LscmsObject> comparator)
	{
		// The unchecked cast applies the comparator to every element, whatever subtype it was
		// written for.
		Collections.sort(mObjects, (Comparator<LscmsObject>) comparator);
	}
	
	@Override
	public synchronized String toString()
	{
		return "LscmsObjectList{" +
				"mObjects=" + mObjects +
				'}';
	}

	@SuppressWarnings("unchecked")
	public synchronized ArrayList<LscmsObject> toArrayList()
	{
		// Shallow copy: changes to the returned list leave this one untouched, but the objects are
		// shared.
		return (ArrayList<LscmsObject>) mObjects.clone();		
	}
}
