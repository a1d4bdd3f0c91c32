/*
 * Wraps an object in a dynamic proxy that implements only the given interface, so callers holding
 * the proxy see just that interface's methods and cannot cast it back to the implementing class;
 * every call is forwarded by reflection to the wrapped object.
 */
package calrovia.data;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class UnmodifiableViewCreator {
	 public static <View> View createProxy(final Class<View> unmodifiableViewInterface, final View underlyingImpl) {
		 return (View) Proxy.newProxyInstance(unmodifiableViewInterface.getClassLoader(),
				 new Class<?>[] {unmodifiableViewInterface},
				 new DelegatingInvocationHandler<View>(underlyingImpl));
	 }

	 private static final class DelegatingInvocationHandler<View> implements InvocationHandler {
		 private final View delegate;

		 private DelegatingInvocationHandler(final View delegate) {
			 this.delegate = delegate;
		 }

		 @Override
		 public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
			 // Calls to equals, hashCode and toString on the proxy also arrive here and go to the
			 // delegate.
			 return method.invoke(delegate, args);
		 }
	 }
}
