package oz.framework.scheduled;

import com.forcs.util.OZSemaphore;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import oz.dm.Parameter;
import oz.dm.VersionInfo;
import oz.framework.cp.io.OZDataInputStream;

public class SdmReader {

    /**
     * Reads the bind parameters stored at the end of an SDM file,
     * skipping the table, field and key descriptions that precede them.
     */
    public synchronized Parameter[] readParameters(String path, String sdmName) throws ScheduledDataException {

        if(!sdmName.startsWith("/")) sdmName = "/" + sdmName;
        OZSemaphore sem = OZSemaphore.getInstance(sdmName);
        sem.acquire();
        String fileName = path + sdmName;
        OZDataInputStream in = null;
        try {
            Vector paramNames = null;
            paramNames = new Vector();
            in = new OZDataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
            readHeader(in);
            int tableCount = in.readInt();
            int[] key_count = new int[tableCount];
            int[] item_count = new int[tableCount];
            int type, scale;
            String name, odbc, dataType;
            String description;
            boolean nullable;
            name = in.readUTF2();
            description = in.readUTF2();
            odbc = in.readUTF2();
            int fCount = in.readInt();
            String initValue = "";
            for(int i = 0 ; i < fCount ; i++) {
                type = in.readInt();
                scale = in.readInt();
                name = in.readUTF2();
                paramNames.add(name);
                nullable = in.readBoolean();
                if(type == 2) dataType = in.readUTF2();
            }
            fCount = in.readInt();
            for(int i = 0 ; i < fCount ; i++) {
                type = in.readInt();
                scale = in.readInt();
                name = in.readUTF2();
                paramNames.add(name);
                nullable = in.readBoolean();
                if(type == 2) dataType = in.readUTF2();
            }
            key_count[0] = in.readInt();

            for(int i = 0 ; i < key_count[0] ; i++) {
                type = in.readInt();
                item_count[0] = in.readInt();
                name = in.readUTF2();
            }
            for(int j = 1 ; j < tableCount ; j++) {

                name = in.readUTF2();
                description = in.readUTF2();
                odbc = in.readUTF2();
                fCount = in.readInt();
                for(int i = 0 ; i < fCount ; i++) {
                    type = in.readInt();
                    scale = in.readInt();
                    name = in.readUTF2();
                    nullable = in.readBoolean();
                    if(type == 2) dataType = in.readUTF2();
                }
                fCount = in.readInt();

                for(int i = 0 ; i < fCount ; i++) {
                    type = in.readInt();
                    scale = in.readInt();
                    name = in.readUTF2();
                    nullable = in.readBoolean();
                    if(type == 2) dataType = in.readUTF2();
                }

                key_count[j] = in.readInt();
                for(int i = 0 ; i < key_count[j] ; i++) {
                    type = in.readInt();
                    item_count[j] = in.readInt();
                    name = in.readUTF2();
                }

            }

            in.readInt();
            skipIndexes(in, tableCount, key_count, item_count);
            Parameter parameters[] = new Parameter[paramNames.size()];

            for(int i=0 ; i<parameters.length ; i++) {
                String bindName = (String)paramNames.elementAt(i);
                String bindValue = "";
                nullable = in.readBoolean();
                if(!nullable) {
                    bindValue = in.readUTF2();
                }
                parameters[i] = new Parameter(bindName, bindValue);
            }
            return parameters;

        } catch(IOException e) {
            throw new ScheduledDataException(15001003, e.getMessage());
        } finally {
            sem.release();
            if(in != null) try { in.close(); } catch(Exception e) {}
        }

    }


    private void readHeader(OZDataInputStream in) throws IOException, ScheduledDataException {

        String tableName = in.readUTF2();
        int type = in.readInt();
        if(type != VersionInfo.STREAMING) {
            throw new ScheduledDataException(15001003, "unknown SDM file format.");
        }
        String version = in.readUTF2();
        int columnCount = in.readInt();
    }

    private void skipIndexes(OZDataInputStream in, int tableCount, int[] key_count, int[] item_count) throws IOException {
        for(int i = 0 ; i < tableCount ; i++) {
            for(int j = 0 ; j < key_count[i] ; j++) {
                for(int k = 0 ; k < item_count[i] ; k ++) {
                    int row = in.readInt();
                    int column = in.readInt();
                }

            }
        }
    }
}
