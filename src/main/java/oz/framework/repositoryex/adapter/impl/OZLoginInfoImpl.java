package oz.framework.repositoryex.adapter.impl;

import oz.framework.cp.io.Environment;
import oz.framework.repositoryex.info.IOZLoginInfo;

/**
 * 로그인 정보: 요청의 접속 환경에서 얻는다.
 */
public class OZLoginInfoImpl implements IOZLoginInfo {

	private Environment env = null;

	public OZLoginInfoImpl(Environment env) {
		this.env = env;
	}

	public String getSessionID() {
		return String.valueOf(env.getSessionID());
	}
}
