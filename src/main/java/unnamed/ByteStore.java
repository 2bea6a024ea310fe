/*
 * Holds one byte array in a lazily created shared instance; setData replaces the stored reference.
 */
package unnamed;

public class ByteStore
{
	private byte[] data;

	private static ByteStore instance;

	public static ByteStore getInstance()
	{
		if(instance==null)
		{
			instance=new ByteStore();
		}
		return instance;
	}

	public void setData(byte[] inData)
	{
		this.data=inData;
	}
}
