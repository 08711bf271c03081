package oz.framework.log;

/**
 * 타입이 없고 인스턴스 이름이 빈 문자열인 기본 로그 항목.
 */
public class DefaultLogEntry extends LogAgent {

	public DefaultLogEntry(String type, String key) {
		super(type, key);
	}

	@Override
	public String getAgentType() {
		return null;
	}

	@Override
	public String getInstanceName() {
		return "";
	}

}
