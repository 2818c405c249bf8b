package scanner;

/**
 * Receives a scanner fragment once it is ready to be used.
 */
public interface FragmentCallback {
    void onFragmentReady(ScanFragment fragment);
}
