// Stand-in for the old support library's Fragment: ARouter's route processor (1.5.2) looks this type up by name and stops without it (AndroidX apps get the name rewritten by jetifier, which this build lacks). Nothing uses it.
package android.support.v4.app;

/**
 * The body is empty here, while the support library's Fragment carries the whole fragment
 * lifecycle and its methods.
 */
public class Fragment {
}
