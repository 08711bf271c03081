package oz.framework.cp.message.repositoryex;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoListImpl;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Response to a repository item-history request. The body after the type code depends on the type,
 * and read and write must keep the same field order for each type.
 */
public class OZRepositoryResponseItemHistory extends OZCPResponseAbstract
{
	/*
	 *  CONSTANTS 
	 */
	private static final OZLog logger = OZLogManager.getLogger ( OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryResponseItemHistory");

	/*
	 * PROPERTIES 
	 */
	private int type;
	private String itemID;
	private boolean successable;
	private boolean compress;
	private boolean objSteam;
	private InputStream itemStream;
	private OZHistoryInfoListImpl historyInfoList;

	/**
	 * Empty Constructor
	 */
	public OZRepositoryResponseItemHistory ()
	{
		super();

		// write sends this exact string ahead of every message, so it has to stay the fully
		// qualified name of this class.
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryResponseItemHistory");
	}

	/**
	 * Returns the message <code>type</code>
	 * @return
	 */
	public final int getType()
	{
		return type;
	}

	/**
	 * Set the message <code>type</code>
	 * @param type
	 */
	public final void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Set ID of item whose history info is requested
	 * @param itemID
	 */
	public void setItemID (String itemID)
	{
		this.itemID = itemID;
	}

	/**
	 * Returns ID of item whose history info is requested
	 * @return
	 */
	public String getItemID ()
	{
		return this.itemID;
	}

	/**
	 * Set whether the operation succeeded
	 * @param value
	 */
	public void setSuccessable (boolean value)
	{
		this.successable = value;
	}

	/**
	 * Check whether the operation succeeded
	 * @return
	 */
	public boolean isSuccessable ()
	{
		return successable;
	}

	/**
	 * Set stream that represents binary content of requested item
	 * @param inStream
	 */
	public void setItemStream (InputStream inStream)
	{
		this.itemStream = inStream;
	}

	/**
	 * Returns stream that contains binary content of requested item
	 * @return
	 */
	public InputStream getItemStream ()
	{
		return itemStream;
	}

	/**
	 * Specify whether the requested item is compressed before transmittion
	 * @param value
	 */
	public void setCompress (boolean value)
	{
		this.compress = value;
	}

	/**
	 * Check whether the requested item is compressed before transmittion
	 * @return
	 */
	public boolean isCompress ()
	{
		return compress;
	}

	/**
	 * Specifiy whether the requested item is series of stream
	 * @param value
	 */
	public void setObjSteam (boolean value)
	{
		this.objSteam = value;
	}

	/**
	 * Returns if the requested item is series of stream
	 * @return
	 */
	public boolean isObjSteam ()
	{
		return objSteam;
	}

	/**
	 * Set list of item history informations
	 * @param historyInfoList
	 */
	public void setHistoryInfoList(OZHistoryInfoListImpl historyInfoList)
	{
		this.historyInfoList = historyInfoList;
	}

	/**
	 * Returns list of item history informations
	 * @return
	 */
	public IOZHistoryInfoList getHistoryInfoList()
	{
		return historyInfoList;
	}

	/**
	 * Read message from given <code>stream</code>
	 * @param stream
	 * @throws java.io.IOException
	 */
	@Override
	public void read ( OZDataInputStream stream) throws IOException
	{
		try
		{
			// No class name is read here, although write puts one first; the stream must already
			// be past it when read is called.
			env.read(stream);
			setType(stream.readInt());

			// Types without a case have no body. Nothing after the type code is read, and the
			// fields keep their earlier values.
			switch(type)
			{
				case 1:
					successable = stream.readBoolean();
					break;
				case 2:
					compress = stream.readBoolean();
					if ( compress )
						itemStream = StreamUtil.readCompressedStream(stream);
					else
						itemStream = StreamUtil.readStream(stream);
					break;
				case 4:
				case 256:
					// A new list is built on each read, replacing any list set before.
					historyInfoList = new OZHistoryInfoListImpl();
					historyInfoList.read(stream);
					break;
				case 8:
					historyInfoList = new OZHistoryInfoListImpl();
					historyInfoList.read(stream);
					break;
				case 16:
				case 512:
					successable = stream.readBoolean();
					break;
				case 32:
					// Both flags come before the item bytes, compress first; write sends them in
					// the same order.
					compress = stream.readBoolean();
					objSteam = stream.readBoolean();
					if(compress)
					{
						itemStream = StreamUtil.readCompressedStream(stream);
					}
					else
					{
						itemStream = StreamUtil.readStream(stream);
					}
					break;
				case 64:
					successable = stream.readBoolean();
					break;
				case 128:
					successable = stream.readBoolean();
					break;
			}
		}
		catch(IOException ex)
		{
			logger.error("Error occured during reading Message via network", ex);
			// The error is logged and rethrown unchanged, so callers still see the original
			// IOException.
			throw ex;
		}
	}

	/**
	 * Write message to given <code>stream</code>
	 * @param stream
	 * @throws java.io.IOException
	 */
	@Override
	public void write ( OZDataOutputStream stream) throws IOException
	{
		try
		{
			stream.writeString(getClassName());
			env.write(stream);
			stream.writeInt(getType());

			switch (type)
			{
				case 1:
					stream.writeBoolean(successable);
					break;
				case 2:
					stream.writeBoolean(compress);
					if ( compress )
						StreamUtil.writeCompressedStream(stream, getItemStream());
					else
						StreamUtil.writeStream(stream, getItemStream());
					break;
				// historyInfoList must be set for types 4, 8 and 256, because it is dereferenced
				// without a null check.
				case 4:
				case 256:
					historyInfoList.write(stream);
					break;
				case 8:
					historyInfoList.write(stream);
					break;
				case 16:
				case 512:
					stream.writeBoolean(successable);
					break;
				case 32:
					stream.writeBoolean(compress);
					stream.writeBoolean(objSteam);
					if(compress)
					{
						StreamUtil.writeCompressedStream(stream, getItemStream());
					}
					else
					{
						StreamUtil.writeStream(stream, getItemStream());
					}
					break;
				case 64:
					stream.writeBoolean(successable);
					break;
				case 128:
					stream.writeBoolean(successable);
					break;
			}
			stream.flush();
		}
		catch(IOException ex)
		{
			logger.error("Error occured in writing Message on network", ex);
			throw ex;
		}
	}
}
