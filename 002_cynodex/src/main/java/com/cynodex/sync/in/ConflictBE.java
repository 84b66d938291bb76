/*
 * Records a BE whose device and server header copies conflicted, plus the conflicting item pairs
 * grouped by table name. The header flag is only ever set true through setHeaderInConflict, and
 * item pairs are only ever added, never removed.
 */
package com.cynodex.sync.in;

import com.cynodex.database.IDataStructure;

import java.util.Hashtable;
import java.util.Vector;

public class ConflictBE
{
	private IDataStructure deviceHeader;
	private IDataStructure serverHeader;
	private boolean isHeaderInConflict;
	/**
	 * Created on the first setItemInConflict call, so getItems returns null for a BE with no
	 * conflicting items.
	 */
	private Hashtable <String, Vector<ConflictItem>> items;
	
	public ConflictBE(IDataStructure deviceHeader, IDataStructure serverHeader)
	{
		this.deviceHeader = deviceHeader;
		this.serverHeader = serverHeader;
		
		this.isHeaderInConflict = false;
	}


	public IDataStructure getDeviceHeader()
	{
		return deviceHeader;
	}

	
	public IDataStructure getServerHeader()
	{
		return serverHeader;
	}

	
	public boolean isHeaderInConflict()
	{
		return isHeaderInConflict;
	}
	
	public void setHeaderInConflict()
	{
		isHeaderInConflict = true;
	}
	
	/**
	 * Items are grouped by the device item's table name, so deviceItem must be non-null. Repeated
	 * pairs for the same table are appended in call order.
	 */
	public void setItemInConflict(IDataStructure deviceItem, IDataStructure serverItem)
	{
		if(items == null){
			items = new Hashtable<String, Vector<ConflictItem>>();
		}
		
		String itemName = deviceItem.getTableName();
		Vector<ConflictItem> itemsVector = items.get(itemName);
		if(itemsVector == null)
		{
			itemsVector = new Vector<ConflictItem>();
			items.put(itemName, itemsVector);
		}
		
		ConflictItem ci = new ConflictItem(deviceItem, serverItem);
		itemsVector.addElement(ci);
	}
	
	public Hashtable <String, Vector<ConflictItem>> getItems()
	{
		return items;
	}

	public class ConflictItem
	{
		private IDataStructure deviceItem;
		private IDataStructure serverItem;
		
		public ConflictItem(IDataStructure deviceItem, IDataStructure serverItem)
		{
			this.deviceItem = deviceItem;
			this.serverItem = serverItem;
		}

		public IDataStructure getDeviceItem()
		{
			return deviceItem;
		}

		public IDataStructure getServerItem()
		{
			return serverItem;
		}		
	}
}
