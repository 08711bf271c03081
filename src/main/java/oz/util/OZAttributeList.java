package oz.util;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.AttributeList;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * An ordered list of name/value pairs (the attributes of an XML element, a configuration section, ...),
 * optionally under a namespace. Names of the form "namespace.name" can be split into one list per namespace.
 * On the wire: an int count, then each name and value as strings.
 */
public class OZAttributeList implements AttributeList
{
	private String namespace;
	private final Vector names = new Vector();
	private final Vector values = new Vector();

	public OZAttributeList()
	{
	}

	public OZAttributeList(String namespace)
	{
		this.namespace = namespace;
	}

	/** a copy of the attributes of an XML element */
	public OZAttributeList(AttributeList atts)
	{
		for (int i = 0; i < atts.getLength(); i++)
			put(atts.getName(i), atts.getValue(i));
	}

	public String getNamespace()
	{
		return namespace;
	}

	/** sets the value of name, adding it at the end if it is new */
	public void put(String name, String value)
	{
		int i = names.indexOf(name);
		if (i >= 0)
		{
			values.set(i, value);
		}
		else
		{
			names.add(name);
			values.add(value);
		}
	}

	public void remove(String name)
	{
		int i = names.indexOf(name);
		if (i >= 0)
		{
			names.remove(i);
			values.remove(i);
		}
	}

	/** the value of name, null if there is none */
	public String get(String name)
	{
		int i = names.indexOf(name);
		return i >= 0 ? (String) values.get(i) : null;
	}

	public String getKey(int i)
	{
		return (String) names.get(i);
	}

	public int length()
	{
		return names.size();
	}

	public int size()
	{
		return names.size();
	}

	public int count()
	{
		return names.size();
	}

	// AttributeList

	public int getLength()
	{
		return names.size();
	}

	public String getName(int i)
	{
		return (String) names.get(i);
	}

	public String getType(int i)
	{
		return "CDATA";
	}

	public String getValue(int i)
	{
		return (String) values.get(i);
	}

	public String getType(String name)
	{
		return names.contains(name) ? "CDATA" : null;
	}

	public String getValue(String name)
	{
		return get(name);
	}

	/**
	 * one list per namespace, in the order the namespaces first appear: "ns.name" goes to the list of
	 * namespace "ns" as "name"; names without a '.' go to a list of namespace "".
	 */
	public OZAttributeList[] split()
	{
		Vector lists = new Vector();
		Hashtable byNamespace = new Hashtable();
		for (int i = 0; i < names.size(); i++)
		{
			String name = (String) names.get(i);
			int dot = name.indexOf('.');
			String ns = dot >= 0 ? name.substring(0, dot) : "";
			OZAttributeList list = (OZAttributeList) byNamespace.get(ns);
			if (list == null)
			{
				list = new OZAttributeList(ns);
				byNamespace.put(ns, list);
				lists.add(list);
			}
			list.put(name.substring(dot + 1), (String) values.get(i));
		}
		return (OZAttributeList[]) lists.toArray(new OZAttributeList[lists.size()]);
	}

	/** the pairs as a Hashtable (pairs without a value are left out) */
	public Hashtable toHashtable()
	{
		Hashtable table = new Hashtable();
		for (int i = 0; i < names.size(); i++)
		{
			if (values.get(i) != null)
				table.put(names.get(i), values.get(i));
		}
		return table;
	}

	public void write(OZDataOutputStream out) throws IOException
	{
		out.writeInt(names.size());
		for (int i = 0; i < names.size(); i++)
		{
			out.writeString((String) names.get(i));
			out.writeString((String) values.get(i));
		}
	}

	/** adds the pairs written by write */
	public void read(OZDataInputStream in) throws IOException
	{
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			String name = in.readString();
			put(name, in.readString());
		}
	}
}
