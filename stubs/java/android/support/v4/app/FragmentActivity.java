// Stand-in for the support library's FragmentActivity, which Ion's bytecode names where a Gradle build's Jetifier
// would put AndroidX's: the same class under the old name, so Ion's classes load.
package android.support.v4.app;

public class FragmentActivity extends androidx.fragment.app.FragmentActivity {
}
