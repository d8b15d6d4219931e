package viet.dev.apps.wpchangerpro;

public class ReportingContinuation extends BaseDeferred<Unit> {
    public ReportingContinuation(CoroutineScopeOwner owner, boolean parallel) {
        super(owner, true, parallel);
    }

    /**
     * Every job exception goes to Logger and is reported as handled by returning true.
     */
    @Override
    public boolean handleJobException(Throwable error) {
        Logger.handleException(getContext(), error);
        return true;
    }
}
