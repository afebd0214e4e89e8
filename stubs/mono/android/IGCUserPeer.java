// Stand-in for the Xamarin.Android runtime's Java side (a host that can't be had here): the
// interface a Java peer implements so that the managed GC can keep or drop what it references.
package mono.android;

public interface IGCUserPeer
{
	void monodroidAddReference (java.lang.Object obj);
	void monodroidClearReferences ();
}
