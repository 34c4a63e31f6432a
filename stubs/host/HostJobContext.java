// Stand-in for the host platform's job context: it carries the job of one request.
package host;

import com.ibm.avsm.planning.iface.IJob;
import com.ibm.avsm.planning.iface.IJobContext;

public class HostJobContext implements IJobContext {

	private final IJob _job;

	public HostJobContext(IJob job) {
		_job = job;
	}

	public IJob getJob() {
		return _job;
	}
}
