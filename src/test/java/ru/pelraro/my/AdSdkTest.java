/*
 * Checks the statistics request pool through proxy-built requests. A pool built with 2 gets
 * NORMAL, LOW, NORMAL pushed, and the test expects only the two NORMAL requests to be sent, in
 * push order.
 */
package ru.pelraro.my;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.android.adman.net.Request;
import ru.pelraro.android.adman.net.RequestsPool;

import static org.junit.Assert.assertEquals;

/** The ad SDK's queue of statistics requests. */
public class AdSdkTest {
	/**
	 * The loop calls send until it returns false, and each executed proxy appends its name to
	 * sent, so the list records both which requests survived and their order.
	 */
	@Test
	public void aFullQueueDropsItsLowestPriorityFirst() {
		List<String> sent = new ArrayList<>();
		RequestsPool pool = new RequestsPool(2);
		pool.pushRequest(request("normal 1", Request.RequestPriority.NORMAL, sent));
		pool.pushRequest(request("low", Request.RequestPriority.LOW, sent));
		pool.pushRequest(request("normal 2", Request.RequestPriority.NORMAL, sent));
		while (pool.send(null, "wifi")) {
			// one request a call
		}
		assertEquals(List.of("normal 1", "normal 2"), sent);
	}

	/** A request that succeeds at once and notes its name when it is sent. */
	private static Request request(String name, int priority, List<String> sent) {
		// Dynamic proxy standing in for the Request interface; equals is by identity so the pool
		// can tell the two NORMAL requests apart.
		return (Request) Proxy.newProxyInstance(Request.class.getClassLoader(), new Class<?>[] {Request.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "getPriority":
							return priority;
						case "execute":
							sent.add(name);
							return null;
						case "isSuccess":
							return true;
						case "equals":
							return proxy == args[0];
						default:
							// Covers hashCode, keeping it consistent with the identity equals
							// above.
							return System.identityHashCode(proxy);
					}
				});
	}
}
