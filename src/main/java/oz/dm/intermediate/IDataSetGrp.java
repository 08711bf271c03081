package oz.dm.intermediate;

import java.io.IOException;
import java.util.Vector;

import oz.dm.stream.DMOutputStream;
import oz.framework.cp.io.OZDataInputStream;

/**
 * The group of one data set in the intermediate module: its description (name, data and calculated
 * fields) and the bound instances of the set (a detail set can be bound more than once).
 * <p>
 * Header: UTF2 name, UTF2 description, UTF2 protocol, the data fields and the calculated fields (each:
 * int count, then per field int java.sql.Types, int scale, UTF2 name, boolean nullable, and for NUMERIC (2)
 * a UTF2 type name), then the keys: int count, then per bound set int set type (1 byte array, 2 UTF),
 * int row count, UTF2 name. Records: per bound set and row, int start and int length of the row in the
 * module body.
 */
public class IDataSetGrp {

  private final int grpID;
  private final boolean hidden;
  private String name = "";
  private String description = "";
  private Vector fieldNames = new Vector();
  private Vector fieldTypes = new Vector();
  private Vector calcFlags = new Vector();
  private Vector dataSets = new Vector();
  private int[] expectedRows = new int[0];

  public IDataSetGrp(int grpID, boolean hidden) {
    this.grpID = grpID;
    this.hidden = hidden;
  }

  public int GetGrpID() {
    return grpID;
  }

  /** The rows of a hidden (shadowed) set go to a stream of their own. */
  public boolean GetHidden() {
    return hidden;
  }

  /** The id the client knows the sets of this group by (the group id). */
  public int GetSetIDIndex() {
    return grpID;
  }

  public void SetName(String name) {
    this.name = name == null ? "" : name;
  }

  public String GetName() {
    return name;
  }

  public void AddField(String fieldName, int fieldType, boolean calculated) {
    fieldNames.addElement(fieldName);
    fieldTypes.addElement(Integer.valueOf(fieldType));
    calcFlags.addElement(Boolean.valueOf(calculated));
  }

  public int GetFieldCount() {
    return fieldNames.size();
  }

  public String GetFieldName(int index) {
    return (String)fieldNames.elementAt(index);
  }

  public int GetFieldType(int index) {
    return ((Integer)fieldTypes.elementAt(index)).intValue();
  }

  /** Adds a bound set; the first one describes the group if nothing else did. */
  public void AddDataSet(IDataSet ds) {
    if (dataSets.isEmpty() && fieldNames.isEmpty()) {
      if (name.length() == 0) SetName(ds.GetName());
      for (int i = 0; i < ds.GetFieldCount(); i++) {
        AddField(ds.GetFieldName(i), ds.GetFieldType(i), ds.IsCalcField(i));
      }
    }
    dataSets.addElement(ds);
  }

  public int GetDataSetCount() {
    return dataSets.size();
  }

  public IDataSet GetDataSet(int index) {
    return (IDataSet)dataSets.elementAt(index);
  }

  //////////////////////////////////////////////////////////////////
  // serialization

  public void WriteHeader(DMOutputStream out) throws IOException {
    out.writeUTF2(name);
    out.writeUTF2(description);
    out.writeUTF2(dataSets.isEmpty() ? "" : GetDataSet(0).GetProtocolName());
    writeFields(out, false);
    writeFields(out, true);
    out.writeInt(dataSets.size());
    for (int i = 0; i < dataSets.size(); i++) {
      IDataSet ds = GetDataSet(i);
      out.writeInt(ds.GetDataSetType());
      out.writeInt(ds.GetRowCount());
      out.writeUTF2(ds.GetName());
    }
  }

  private void writeFields(DMOutputStream out, boolean calculated) throws IOException {
    int count = 0;
    for (int i = 0; i < calcFlags.size(); i++) {
      if (((Boolean)calcFlags.elementAt(i)).booleanValue() == calculated) count++;
    }
    out.writeInt(count);
    for (int i = 0; i < fieldNames.size(); i++) {
      if (((Boolean)calcFlags.elementAt(i)).booleanValue() != calculated) continue;
      int type = GetFieldType(i);
      out.writeInt(type);
      out.writeInt(0);
      out.writeUTF2(GetFieldName(i));
      out.writeBoolean(true);
      if (type == java.sql.Types.NUMERIC) out.writeUTF2("NUMERIC");
    }
  }

  /** Reads a header written by WriteHeader; the bound sets are made empty, their rows come with ReadRecords. */
  public void ReadHeader(OZDataInputStream in) throws IOException {
    SetName(in.readUTF2());
    description = in.readUTF2();
    in.readUTF2();
    readFields(in, false);
    readFields(in, true);
    int keys = in.readInt();
    expectedRows = new int[keys];
    for (int i = 0; i < keys; i++) {
      int type = in.readInt();
      expectedRows[i] = in.readInt();
      IDataSet ds = type == 2 ? (IDataSet)new IUTFDataSet() : new IByteArrayDataSet();
      ds.SetName(in.readUTF2());
      ds.SetSetID(grpID);
      for (int f = 0; f < fieldNames.size(); f++) {
        ds.AddField(GetFieldName(f), GetFieldType(f), ((Boolean)calcFlags.elementAt(f)).booleanValue());
      }
      dataSets.addElement(ds);
    }
  }

  private void readFields(OZDataInputStream in, boolean calculated) throws IOException {
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      int type = in.readInt();
      in.readInt();
      String fieldName = in.readUTF2();
      in.readBoolean();
      if (type == java.sql.Types.NUMERIC) in.readUTF2();
      AddField(fieldName, type, calculated);
    }
  }

  public void WriteRecords(DMOutputStream out) throws IOException {
    for (int i = 0; i < dataSets.size(); i++) {
      IDataSet ds = GetDataSet(i);
      for (int r = 0; r < ds.GetRowCount(); r++) {
        out.writeInt(ds.GetRowStart(r));
        out.writeInt(ds.GetRowLength(r));
      }
    }
  }

  public int ReadRecords(OZDataInputStream in) throws IOException {
    return ReadRecords(in, 0);
  }

  /**
   * Reads the records of the sets read by ReadHeader, their positions moved by offset (the place the body
   * they point into starts at).
   * @return the further move the next group's positions need: 0, positions are relative to the whole body
   */
  public int ReadRecords(OZDataInputStream in, int offset) throws IOException {
    for (int i = 0; i < dataSets.size(); i++) {
      IDataSet ds = GetDataSet(i);
      int rows = i < expectedRows.length ? expectedRows[i] : 0;
      for (int r = 0; r < rows; r++) {
        int start = in.readInt();
        ds.AddRow(start + offset, in.readInt());
      }
    }
    expectedRows = new int[0];
    return 0;
  }
}
