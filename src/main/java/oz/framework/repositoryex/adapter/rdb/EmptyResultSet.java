package oz.framework.repositoryex.adapter.rdb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.forcs.jdbc.OZResultSet;

/**
 * 행이 없는 결과: 조회할 노드가 없을 때 NestedSetTree 가 돌려준다.
 * next() 는 false, close() 는 아무 일도 하지 않으며, 행을 읽으려 하면 SQLException 이다.
 */
public class EmptyResultSet extends OZResultSet {

	public EmptyResultSet(NestedSetTree tree) {
		super(noRows());
	}

	private static ResultSet noRows() {
		return (ResultSet)Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class[] { ResultSet.class },
			new InvocationHandler() {
				private boolean closed = false;

				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					String name = method.getName();
					if ("next".equals(name)) return Boolean.FALSE;
					if ("close".equals(name)) { closed = true; return null; }
					if ("isClosed".equals(name)) return Boolean.valueOf(closed);
					if ("hashCode".equals(name)) return Integer.valueOf(System.identityHashCode(proxy));
					if ("equals".equals(name)) return Boolean.valueOf(proxy == args[0]);
					if ("toString".equals(name)) return "EmptyResultSet";
					throw new SQLException("The result has no rows: " + name);
				}
			});
	}
}
