/*
 * Native requests and status queries for features and permissions, keyed by integer type.
 */
package com.obnefen.verne.permissions;

interface INativeRequester {
	void requestFeature(int typeFeature);
	void requestFeatureStatus(int typeFeature);

	void requestPermission(int typePermission);
	void requestPermissionStatus(int typePermission);
}
