package oz.framework.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * Base of the response messages.
 * After MessageHandler has written int 10001, write() sends the class name (writeString),
 * the Environment, int type and the payload; read() is the client half and starts after the
 * class name (Environment, type, payload). OZCPExceptionMessage instead carries int code and String message.
 */
public abstract class OZCPResponseAbstract extends OZCPMessageAbstract
{
	protected int type;

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	abstract public void read(OZDataInputStream in) throws IOException;

	abstract public void write(OZDataOutputStream out) throws IOException;
}
