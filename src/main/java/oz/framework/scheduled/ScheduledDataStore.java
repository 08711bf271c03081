package oz.framework.scheduled;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.dm.Parameter;
import oz.dm.intermediate.IDataModule;
import oz.framework.cp.io.OZDataInputStream;

public  class  ScheduledDataStore {

  protected static final com.forcs.log4oz.OZLog cat = oz.framework.log.OZLogManager.getLogger (oz.version.OZSERVERFRAMEWORKVER.getLogVer()
      + ".UserScheduledData");

  protected String sdm_home;

  private java.text.SimpleDateFormat dateFormat = null;
  private SdmReader helper = null;

  public ScheduledDataStore(String sdmhome) {

    if (sdmhome.endsWith("/"))
      sdm_home = sdmhome.substring(0, sdmhome.length() - 1); 
    else
      sdm_home = sdmhome;

    dateFormat = new java.text.SimpleDateFormat ("yyMMddHHmmss");
    helper = new SdmReader();
  }



  /**
   * Make hash code of the SDM file key
   * @param categoryName String
   * @param reportName String
   * @param e_query String
   * @return String hash value
   */

  protected String makeHashCode(String categoryName, String reportName, String e_query)
  {
    String filename = buildFileKey(categoryName, reportName, e_query);
    int hash_1=0, hash_2=0;
    byte[] strbytes = filename.getBytes();
    for (int i=0; i<strbytes.length; i++) {
      hash_1 = (( hash_1<<5) + hash_1) + (strbytes[i]>>8);
      hash_2 = (( hash_2<<5) + hash_2) + strbytes[i];
    }

    String first = hash_1 == 0 ? "00000000" : Integer.toHexString(hash_1);
    String second = Integer.toHexString(hash_2);

    return first + second;
  }

  /**
   * Get target directory ex)"c/f/"
   * @param hashval String
   * @return String
   */
  public String hashDirectory(String hashval) {
    char[] ca = hashval.toCharArray();

    StringBuffer sb = new StringBuffer();
    sb.append(ca[0]+"/");
    sb.append(ca[8]+"/");

    return sb.toString();
  }

  /**
   * Create DataSet data file directory(sub directory under SDM_HOME)
   * @param p_dir String
   */
  public boolean createDirectory(String p_dir) {  
    String dir = oz.util.path.PathNormalizer.normalize(this.sdm_home+ "/" + p_dir);
    java.io.File f_dir = new java.io.File(dir);

    return f_dir.mkdirs();  
  }

  /**
   * Resolve SDM file name
   * 기존 SDM file 이 존재하면 file 이름을 재사용하고...
   * 존재하지 않으면 새로 만듬
   * @param hashval String
   * @param hashDir String
   * @param categoryName String
   * @param reportName String
   * @param ps Parameter[]
   * @throws ScheduledDataException
   * @return String
   */
  public String resolveFileName (String hashval, String hashDir, String categoryName, String reportName, Parameter[] ps) throws ScheduledDataException {

    //파일명으로 사용할 쿼리명
    String queryName = buildDirKey(categoryName, reportName);

    Vector v_sdm_files = listSortedFiles(hashDir, hashval, queryName);
    boolean [] exist_yn = new boolean[ps.length];

    int found = 0 ;
    String currFile = "";

    for (int i=0; i<v_sdm_files.size(); i++) {

      currFile = (String) v_sdm_files.elementAt(i);
      exist_yn = new boolean[ps.length];
      Parameter[] pa = helper.readParameters(this.sdm_home, currFile);

      for (int j=0; j<ps.length;j++) {
        for (int k=0;k<pa.length;k++) {
          if (ps[j].name.equals(pa[k].name)) {

            if (ps[j].value.equals(pa[k].value))
              exist_yn[j] = true;
            else
              exist_yn[j] = ps[j].value.equals(pa[k].value);
          }
        }
      }
      found=1;
      for (int l=0; l<exist_yn.length;l++) {
        if (!exist_yn[l]) {
          found = 0;
        }
      }
      if (found == 1) {
        break;
      }
    }

    if (found == 1) {
      // reuse file name
      return currFile.substring(hashDir.length() + 1);
    } else {
      // create new file name

      StringBuffer ret_buff = new StringBuffer(hashval + "_");
      int sequence_no = nextSequenceNumber(hashDir, hashval);

      ret_buff.append(sequence_no + "_");
      ret_buff.append(queryName + "_");
      synchronized (dateFormat) {
        ret_buff.append(dateFormat.format(new java.util.Date()));
      }
      ret_buff.append(".sdm");

      return ret_buff.toString();
    }
  }


  public Vector listMatchingFiles (String categoryName, String reportName, String e_query) {

    String hashval = makeHashCode(categoryName, reportName, e_query);
    String query_name = buildDirKey(categoryName, reportName);
    String target_dir = hashDirectory(hashval);

    return listSortedFiles(target_dir, hashval, query_name);
  }


  /**
   * Write SDM file.
   * @param filename String
   * @param data byte[]
   * @return boolean
   */

  public boolean writeFile(String filename, byte[] data) {
    FileOutputStream fos = null;
    boolean success_yn = false;

    try {
      fos = new FileOutputStream(this.sdm_home+"/"+filename);
      fos.write(data);
      success_yn = true;
    } catch (Exception e) {
      cat.error ("can't write SDM file:", e);
    } finally {
      try {
        if (fos != null)
          fos.close();
      } catch (Exception e) {
          cat.error ("can't close SDM file:", e);
      }
    }
    return success_yn;
  }

  /**
   * Read IDataModule from SDM file.
   * Returns null if the file was not modified after last_modfied_time[0].
   * @param filename String
   * @param last_modfied_time long[]
   * @throws ScheduledDataException
   * @return IDataModule
   */
  public IDataModule readDataModule(String filename, long[] last_modfied_time) throws ScheduledDataException {

    IDataModule idm = null;
    OZDataInputStream idm_in_stream = null;
    String err_text = "";
    try {

      java.io.File sdm_file = new java.io.File(this.sdm_home + filename);
      long last_modified = sdm_file.lastModified();

      last_modified = (last_modified/1000L) * 1000L; // truncate to seconds

      if (last_modfied_time[0]>=last_modified)
        return null;

      last_modfied_time[0] = last_modified;

      // Read IDataModule from SDM file
      idm_in_stream = new OZDataInputStream(new java.io.BufferedInputStream(
        new java.io.FileInputStream(this.sdm_home + filename)));

      idm = oz.dm.intermediate.IDataModuleFactory.GetInstance (1);

      idm.Read(idm_in_stream);
      return idm;

    } catch (java.io.FileNotFoundException e) {
      err_text = "can't found " + filename;
      throw new ScheduledDataException(15001004, err_text);
    } catch (java.io.IOException e) {
      err_text = e.getMessage();
      throw new ScheduledDataException(15001005, err_text);
    } finally {
      try {
        if (idm_in_stream != null) {
          idm_in_stream.close();
        }
      } catch (Exception e) {
        cat.error ("can't close SDM file:", e);
      }
    }
  }
  
  /**
   * 주어진 IDataModule 의 OZParam dataset 의 파라미터값과 parameters 의 값이 같은지 비교
   * dataset 의 필드 갯수와 parameters 크기가 같고 필드값이 parameters와 모두 같아야만 true를 리턴.(순서와는 무관)
   * @param p_idm IDataModule
   * @param parameters Parameter[]
   * @return boolean
   */
  public boolean matchesParameters(IDataModule p_idm, Parameter[] parameters) {

    boolean result = false;

    try {    	
      // convert idm to HCDataModule
      oz.dm.hc.HCDataModule hc_dm = null;

      hc_dm = oz.dm.hc.HCDataModuleFactory.GetInstance(1);
      oz.dm.convert.ConvertI2HC i2h = new oz.dm.convert.ConvertI2HC (p_idm, hc_dm);
      i2h.Transe();

      hc_dm.InitBatchReportStream(p_idm);
      oz.dm.hc.HCBatchSetList hcSets = hc_dm.getSetList("OZParam");
      oz.dm.hc.HCAbstractDataSet hcSet = null;
      hcSets.init();

      for (int ii = 0; hcSets.next(); ii++) {

        hcSet = hcSets.GetDataSet(ii);
        if(!hcSet.GetIsSet())
        	continue;

        hcSet.first();

        oz.dm.hc.HCField[] hcFields = hcSet.getFields();
        int numField = hcFields.length;
        boolean [] exist_yn = new boolean[numField];
        
        if (parameters.length != numField) continue;

        while (hcSet.next()){
          for (int i=0; i<hcFields.length; i++){
              for(int k =0 ; k<parameters.length ; k ++)
              {
                  if (hcFields[i].getFieldName().equals(parameters[k].name)) 
                  {
                	  exist_yn[i] = parameters[k].value.equals(hcFields[i].isNull() ? "":hcFields[i].getString());
                  }                  
              }
          }
        }
        hcSet.first();
        result = true;
        for (int l=0; l<exist_yn.length;l++) {
          if (!exist_yn[l]) {
            result = false;
          }
        }
      }
    } catch (IOException e) {
      cat.error("checkParameters(): ", e);
    } catch (Exception e) {
      cat.error("checkParameters(): ", e);      
      e.printStackTrace();
    }

    return result;
  }

  /**
   * 파라미터로 부터 키값 생성
   * @param parameters Parameter[]
   * @return String
   */
  public synchronized String makeParameterKey(Parameter[] parameters) {
    String paramsStr = null;
    Parameter tempParam = new Parameter();


    for (int i=0; i<parameters.length-1; i++) {
      for (int j=i;j<parameters.length;j++) {

        if (parameters[i].name.compareTo(parameters[j].name) > 0) {
          tempParam.name = parameters[i].name;
          tempParam.value = parameters[i].value;

          parameters[i].name = parameters[j].name;
          parameters[i].value = parameters[j].value;

          parameters[j].name = tempParam.name;
          parameters[j].value = tempParam.value;
        }
      }
    }
    // 파라미터명과 파라미터 값으로 프리픽스를 만듬
    StringBuffer paramString = new StringBuffer("Parameter");
    for (int i = 0; i < parameters.length; i++) {
      if (i != 0)
        paramString.append("[" + parameters[i].name + "=");
      else
        paramString.append("[" + parameters[i].name + "=");

      paramString.append(parameters[i].value + "]");
    }
    paramsStr = paramString.toString();

    return paramsStr;
  }

  /**
   * List SDM files under the given directory, sorted in descending order
   * @param hashDir String directory
   * @param hashval String file name prefix
   * @param queryName String key contained in the file name
   * @return Vector
   */
  private Vector listSortedFiles(String hashDir, String hashval, String queryName) {

    File f_hash_dir = new File(this.sdm_home + "/" + hashDir);
    String[] dir_list = f_hash_dir.list();
    int list_length = (dir_list == null) ? 0 : dir_list.length;
    String tmp_dir_name = "";

    if (list_length==0) return new Vector();

    for (int ii=0;ii<list_length-1;ii++) {
      for (int jj=ii+1;jj<list_length;jj++) {
        if (dir_list[ii].compareTo(dir_list[jj])<0) {

          tmp_dir_name = dir_list[ii];
          dir_list[ii] = dir_list[jj];
          dir_list[jj] = tmp_dir_name;
        }
      }
    }

    Vector temp_list = new Vector();
    for (int ii = 0; ii < dir_list.length; ii++) {
      if (dir_list[ii].startsWith(hashval)) {
        temp_list.add(dir_list[ii]);
      }
    }

    int size = temp_list.size();
    Vector vet_result = new Vector();

    String currFile = "";

    for (int i=0; i< size;i++) {
      currFile = (String) temp_list.elementAt(i);

      if(currFile.indexOf(queryName) > 0)
        vet_result.add("/"+hashDir+currFile);
    }

    temp_list.removeAllElements();

    return vet_result;
  }



  /**
   * Make query based file key.
   * @param categoryName String
   * @param reportName String
   * @param e_query String
   * @return String
   */
  private String buildFileKey(String categoryName, String reportName, String e_query)
  {
    StringBuffer sb = new StringBuffer();

    sb.append(buildDirKey(categoryName, reportName));
    sb.append(e_query);

    return sb.toString();
  }

  /**
   * 파일명을 만들기 위한 시퀀스 번호 생성
   * @param hashDir String
   * @param hashval String
   * @return int
   */
  private int nextSequenceNumber(String hashDir, String hashval) {
    File baseDir = new File(this.sdm_home + "/" + hashDir);
    String[] dir_list = listSortedNames(baseDir);

    String targetPrefix = hashval + "_";
    int new_file_seq=0;

    if (dir_list != null) {
      String lastElement = "";
      for (int ii=0; ii< dir_list.length; ii++) {

        lastElement = dir_list[ii];
        if (lastElement.startsWith(targetPrefix)) {
          new_file_seq = parseSequenceNumber(lastElement, targetPrefix);
          return ++new_file_seq;
        }
      }
    }
    return new_file_seq;
  }

    /**
     * Parse sequence information from target file.
     * @param filename String
     * @param prefix String
     * @return int
     */
     private int parseSequenceNumber(String filename, String prefix) {
       String seq = filename.substring(prefix.length());
       int sequence = -1;

      int utIndx = seq.indexOf("_");
      if (utIndx > -1) {
        try {
          sequence = Integer.parseInt(seq.substring(0, utIndx));
        } catch (Exception e){}
      }
      return sequence;
    }

    /**
    * xxx/yy -> [xxx_yy]
    * @param path String
    * @return String
    */
    private String bracketPath(String path) {

      StringBuffer sb = new StringBuffer("[");
      StringTokenizer st = new StringTokenizer(path, "/");

      while(st.hasMoreTokens()) {
        sb.append(st.nextToken()+"_");
      }

      String ret_str = sb.toString();

      if(ret_str.toString().endsWith("_"))
        ret_str = ret_str.substring(0,ret_str.length()-1);

      return ret_str + "]";
    }

    /**
     * .rsv/.odi  SDM에서는 .odi 는 제거
     * @param str String
     * @return String
     */
    private String stripExtension(String str) {

      String ret_str = str;
      int index = str.lastIndexOf(".");

      if (index > -1) {
        String ext = str.substring(index);
        if (ext.equalsIgnoreCase(".odi")) {
          ret_str = str.substring(0, index);
        } else {
          ret_str = str;
        }
      }
      return ret_str;
    }

    /**
    * Return [categoryName]reportName
    * @param categoryName String
    * @param reportName String
    * @return String
    */
    private String buildDirKey(String categoryName, String reportName) {
      return bracketPath(categoryName) + stripExtension(reportName);
    }


    /**
     * Return sorted file name list.
     * @param file File
     * @return String[]
     */
    private String[] listSortedNames(File file) {

      String[] list = file.list();
      if (list == null) return null;

      int list_length = list.length;
      int ii,jj;

      String tmp_dir_name = "";

      for (ii=0;ii<list_length-1;ii++) {
        for (jj=ii+1;jj<list_length;jj++) {
          if (list[ii].compareTo(list[jj])<0) {
            tmp_dir_name = list[ii];
            list[ii] = list[jj];
            list[jj] = tmp_dir_name;
          }
        }
      }
      return list;
    }
}
