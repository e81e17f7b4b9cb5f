// Stand-in for Google Play services (not available here): the connection callbacks, under their shipped names.
package com.google.android.gms.common;

import android.os.Bundle;

public interface c {
	/** Connected. */
	void a(Bundle connectionHint);

	/** Disconnected. */
	void m_();
}
