package unnamed;

/**
 * A backend whose imports and invocations are steered by hooks.
 */
public abstract class ImportResolverHooks extends AnalysisBackend {
    /**
     * Fixed at construction, so a backend cannot swap its hooks later.
     */
    public final TargetSelector hooks;

    protected ImportResolverHooks(TargetSelector hooks) {
        this.hooks = hooks;
    }
}
