// Stand-in for the Xamarin.Android runtime's Java side (a host that can't be had here). The real
// runtime creates the managed peer of a new Java object; under Robolectric the host creates the
// shadow DroidAdmin.TasksActivity with the activity, so activating does nothing more.
package mono.android;

public class TypeManager
{
	public static void Activate (String typeName, String sig, java.lang.Object instance, java.lang.Object[] parameterList)
	{
	}
}
