// Stand-in for the Xamarin.Android runtime's Java side (a host that can't be had here). The real
// runtime binds a peer's natives to its managed type; under Robolectric the host binds them to the
// shadow DroidAdmin.TasksActivity instead, so registering does nothing more.
package mono.android;

public class Runtime
{
	public static void register (String managedType, java.lang.Class nativeClass, String methods)
	{
	}
}
