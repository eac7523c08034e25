/*
 * Declares one method, destroy(), that implementing types must provide.
 */
package com.dordevan.base;

public interface HPDestroyable {
	void destroy();
}
