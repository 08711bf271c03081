package oz.framework.policy;

import com.forcs.log4oz.OZLog;

import javax.servlet.http.HttpServletRequest;

import oz.framework.db.OZConnection;

public  interface IUserSecurityDataField
        extends IOZUserSecurityDataField
{
    /**
     * DB Bind parameter에서 Column명에 따른 값을 변경할 수 있는 함수다.
     * 값이 변경 되었을 경우에는 <b>반드시 새로운 값을 리턴</b>해야 한다.
     * 사용자 권한에 따라 resultset 의 값을 Mask 처리할 경우, OZObject의 setValue(Object)를 사용하여
     * 값을 변경할 경우에는 OZResultSet의 getObject()로 값을 가져올때 작동하지 않는다.
     * (가급적 Object형을 이용해 주시기 바란다.)
     */
    public  Object convert(com.forcs.log4oz.OZLog logger, HttpServletRequest request, OZConnection conn, Object obj, String columName, int columIndex);
}
