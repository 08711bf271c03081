package oz.scheduler.export;

/**
 * A user-form task (task_type SDM): a report run for the data file (hdm) it makes, asked for by
 * makePDF. It is read and run like a report task.
 */
public class UserFormHdmSettings extends ExportSettings {
	public UserFormHdmSettings() {
		super();
		setTaskType(2);
	}

	/** The form (report) file names, separated by ';' */
	public String getFormReportNames() {
		return getFileNames();
	}
}
