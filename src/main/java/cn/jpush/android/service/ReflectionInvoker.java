/*
 * Looks up a class and method whose names come from the strings table, using the context's class
 * loader, calls that method with host and defaultValue, and returns its String result. Failures
 * other than IllegalArgumentException fall back to defaultValue.
 */
package cn.jpush.android.service;

import android.content.Context;

import java.lang.reflect.Method;

public final class ReflectionInvoker {
	
	public static String invoke(Context context, String host, String defaultValue){
		try {
			ClassLoader loader = context.getClassLoader();
			Class<?> cl = loader.loadClass(strings[0]);
			Method method = cl.getMethod(strings[1], new Class[]{String.class, String.class});
			// The Class object is passed as the receiver, so this only works when the found method
			// is static. Both arguments are passed as fresh String copies.
			return (String) method.invoke(cl, new Object[]{new String(host), new String(defaultValue)});
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException reaches the caller. Every other exception, including a
			// missing class or method, returns defaultValue instead.
			throw e;
		} catch(Exception e){
			return defaultValue;
		}
	}
	
	private static final String[] strings;
	
	static {
		// Each character is XORed with one of five keys, chosen by its position modulo 5.
		String[] decoded = new String[] { "", "" };
		for (int n = 0; n < decoded.length; n++) {
			char[] chars = decoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0: key = 117; break;
					case 1: key = 51; break;
					case 2: key = 108; break;
					case 3: key = 123; break;
					default: key = 68; break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}
	
}
