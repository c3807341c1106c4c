/*
 * Wraps a target in a dynamic proxy so that calls made through the proxy's interfaces run later on
 * a dispatcher's thread instead of the caller's. Each call becomes an InvokeCommand holding the
 * target, method and arguments, which is posted to the dispatcher. When the dispatcher processes
 * it, invoke calls the method reflectively on the target and logs any exception. Callers get back
 * neither a return value nor an exception.
 */
package com.ibm.rtccore.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadSwitcher {

	static final Logger logger = Logger.getLogger(ThreadSwitcher.class.getName());

	private Object proxy = null;
	private Object target = null;
	private CommandDispatcher commandDispatcher = null;

	class InvokeHandler implements InvocationHandler {
		/**
		 * Every proxy call of the interfaces is queued and returns null at once, so only void
		 * methods suit them. equals, hashCode and toString are answered at once, equals and hashCode
		 * by the proxy's identity.
		 */
		public Object invoke(Object proxy, Method method, Object[] args) {
			// Object methods are answered here rather than queued, since equals and hashCode must
			// return a value.
			if (method.getDeclaringClass() == Object.class) {
				if (method.getName().equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				if (method.getName().equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				return "ThreadSwitcher proxy of " + target;
			}
			processInvoke(method, args);

			return null;
		}
	}

	class InvokeCommand extends AbstractCommand {
		private Object object = null;
		private Method method = null;
		private Object[] parameters = null;

		public InvokeCommand(Object object, Method method, Object[] parameters) {
			// The method name becomes the command's name, so it shows in the dispatcher's logs.
			super(method.getName());
			this.object = object;
			this.method = method;
			this.parameters = parameters;
		}

		public void process() {
			invoke(object, method, parameters);
		}
	}

	public ThreadSwitcher(Object target, Class interfaces[], CommandDispatcher commandDispatcher) {
		super();
		this.target = target;
		this.commandDispatcher = commandDispatcher;
		// The target's class loader defines the proxy class. If the target does not implement
		// these interfaces, Method.invoke fails later, and invoke logs that failure.
		proxy = Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces, new InvokeHandler());
	}

	public Object getProxy() {
		return proxy;
	}

	protected void processInvoke(Method method, Object[] args) {
		Command command = new InvokeCommand(target, method, args);
		// With DefaultCommandDispatcher, a stopped dispatcher logs the call and drops it.
		commandDispatcher.postCommand(command);
	}

	protected void invoke(Object object, Method method, Object[] parameters) {
		try {
			// An exception thrown by the target arrives wrapped in InvocationTargetException and
			// is logged here, never reaching the original caller.
			method.invoke(object, parameters);
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
}
