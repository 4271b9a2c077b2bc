/*
 * Wraps one RMS RecordStore opened by name and created if absent, passing its exceptions on to
 * callers.
 */
package angel;

import javax.microedition.rms.RecordStore;

class RecordStorage
{

	private RecordStore store;
	byte data[];

	RecordStorage(String filename)
	{
		store = null;
		data = null;
		try
		{
			// If opening fails, the error is only printed and store stays null, so later calls
			// fail.
			store = RecordStore.openRecordStore(filename, true);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void setRecord(int id, byte data[])
		throws Exception
	{
		store.setRecord(id, data, 0, data.length);
	}

	public byte[] readRecord(int id)
		throws Exception
	{
		return store.getRecord(id);
	}

	boolean isEmpty()
		throws Exception
	{
		if (store.getNumRecords() == 0)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public void close()
		throws Exception
	{
		store.closeRecordStore();
	}

	public void addRecord(byte data[])
		throws Exception
	{
		store.addRecord(data, 0, data.length);
	}
}
