/*
 * A SurfaceView that works the camera flash as a torch. flash() opens the camera, sets torch mode
 * and starts a preview on this view's surface. unflash() stops the preview and then calls
 * surfaceDestroyed, which releases the camera only while run is set. Each unflash is meant to
 * follow a flash, and every step is skipped when the device reports no flash.
 */
package com.velvitec;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Strob extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "Strob";

	private boolean isFlash = false;
	private boolean run = false;

	private Camera m_Camera;
	private SurfaceHolder m_Holder;

	public Strob(Context context, AttributeSet attr) {
		super(context, attr);

		m_Holder = this.getHolder();
		m_Holder.addCallback(this);

		// Push-buffer surface type, as used for camera previews on older Android versions.
		m_Holder
				.setType(android.view.SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		PackageManager pack = context.getPackageManager();
		isFlash = pack.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	public void surfaceChanged(SurfaceHolder arg0, int arg1,
			int arg2, int arg3) {
	}

	public void surfaceCreated(SurfaceHolder arg0) {
	}

	/**
	 * Also called directly by unflash; it releases only when run shows the camera is held.
	 */
	public void surfaceDestroyed(SurfaceHolder arg0) {
		if (isFlash) {
			if (run) {
				run = false;
				m_Camera.release();
				m_Camera = null;
			}
		}
	}

	public void flash() {
		try {
			SurfaceHolder holder = super.getHolder();
			if (isFlash) {
				// Any failure here, such as the camera being busy, is caught and printed, so the
				// torch simply stays off.
				m_Camera = Camera.open();
				run = true;
				Camera.Parameters param = m_Camera.getParameters();
				param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				m_Camera.setParameters(param);
				m_Camera.setPreviewDisplay(holder);
				m_Camera.startPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void unflash() {
		try {
			SurfaceHolder holder = super.getHolder();
			if (isFlash && m_Camera != null) {
				// run is set so that the following surfaceDestroyed call releases the camera.
				run = true;
				m_Camera.stopPreview();
				surfaceDestroyed(holder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
