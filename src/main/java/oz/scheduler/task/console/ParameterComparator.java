/*
 * Orders JSON objects by comparing their TaskListHandler.PARAMETER strings with String.compareTo,
 * which is case-sensitive lexicographic order.
 */
package oz.scheduler.task.console;

import java.util.Comparator;

import oz.webconsole.json.JsonObject;

class ParameterComparator implements Comparator {

	public int compareParameters(JsonObject jsonObject1, JsonObject jsonObject2) {
		int ret = jsonObject1.getString(TaskListHandler.PARAMETER).compareTo(jsonObject2.getString(TaskListHandler.PARAMETER));
		return ret;
	}

	public int compare(Object o1, Object o2) {
		// Both arguments are cast to JsonObject, so any other type throws ClassCastException.
		return compareParameters((JsonObject) o1, (JsonObject) o2);
	}
}
