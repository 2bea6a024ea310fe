/*
 * Shows a Camera preview inside a TextureView. The view registers itself as its own surface
 * listener, and the surface callbacks attach, restart or detach the current camera's preview as
 * the texture appears, resizes and goes away. The last available texture is kept in
 * previewTexture, which switchToCamera needs in order to move a running preview from one camera to
 * another. Before the texture exists, a switch only records the new camera, and
 * onSurfaceTextureAvailable then starts it. After each preview start, a camera in auto focus mode
 * gets one autoFocus request.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.util.Log;
import android.view.TextureView;

import com.obrivik.gpslibrary.utility.Tracing;

import java.io.IOException;

public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener
{
	/**
	 * Camera whose preview this view shows. The surface callbacks always act on whichever camera
	 * is stored here at the time they run.
	 */
	protected Camera camera = null;
	/**
	 * Set only while the texture exists, from onSurfaceTextureAvailable until
	 * onSurfaceTextureDestroyed. While it is null, switchToCamera has nothing to move the preview
	 * onto.
	 */
	private SurfaceTexture previewTexture = null;
	
	public CameraPreview(Context context,
						 Camera cam)
	{
		super(context);
		
		this.camera = cam;
		
		// Registering itself means the SurfaceTexture callbacks below drive the preview; nothing
		// starts until the texture becomes available.
		this.setSurfaceTextureListener(this);

		
		if(Tracing.isClassEnabled(9))
		{
			Tracing.TRACE(9, 
							Log.INFO,
							"created VideoPreview...");
		}
	}
	
	public void switchToCamera(Camera newCamera)
	{
		if(Tracing.isClassEnabled(9))
		{
			Tracing.TRACE(9, 
							0,
							"call to VideoPreview::switchToCamera (.)");
		}
		// Both conditions are needed: without a texture there is no preview to hand over, and
		// switching to the same camera would stop and restart it for nothing. In either case the
		// new camera is still stored further down.
		if((this.previewTexture != null) && newCamera != this.camera)
		{
			if(Tracing.isClassEnabled(9))
			{
				Tracing.TRACE(9, 
							Log.INFO,
							"camera source will be changed...");
			}

			try
			{
				// The old camera lets go of the texture before the new camera is attached to it.
				// Failures here are swallowed, so a camera that never started does not block the
				// switch.
				this.camera.stopPreview();
				this.camera.setPreviewTexture(null);
				if(Tracing.isClassEnabled(9))
				{
					Tracing.TRACE(9, 
							Log.INFO,
							"stopped preview for old cam.");
				}
			}
			catch (Exception e)
			{
				// ignore: tried to stop a non-existent preview
			}
			
			try
			{
				newCamera.setPreviewTexture(this.previewTexture);
				newCamera.startPreview();
				
				if(Tracing.isClassEnabled(9))
				{
					Tracing.TRACE(9, 
								Log.INFO,
								"started preview for new cam.");
				}

				// Only the auto focus mode gets a one-off autoFocus call, with no callback; other
				// focus modes are left alone.
				Parameters p = newCamera.getParameters();
				String focusMode = p.getFocusMode();
				if(focusMode.equals(Parameters.FOCUS_MODE_AUTO))
				{
					if(Tracing.isClassEnabled(9))
					{
						Tracing.TRACE(9, 
									Log.INFO,
									"triggering auto focus for Auto mode");
					}
					newCamera.autoFocus(null);
				}						
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			if(Tracing.isClassEnabled(9))
			{
			Tracing.TRACE(9, 
						Log.INFO,
						"no change because surface not set: " + (this.previewTexture == null) + " or camera not changed: " + (newCamera != this.camera));
			}
		}
		
		// Stored even when no switch happened, so a later onSurfaceTextureAvailable starts the
		// preview on this camera.
		this.camera = newCamera;
				
		if(Tracing.isClassEnabled(9))
		{
			Tracing.TRACE(9, 
							1,
							"VideoPreview::switchToCamera () returns");
		}		
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{		
	    if(Tracing.isClassEnabled(9))
		{
			Tracing.TRACE(9, 
						0,
						"call to VideoPreview::onSurfaceTextureAvailable (., width: " + width + ", height: " + height + ")");
		}

		// Kept before the attach attempt, so switchToCamera can still use the texture even if
		// starting this camera fails.
		this.previewTexture = surface;
		
		// An IOException from attaching or a RuntimeException from the camera is printed and
		// swallowed; the view stays up without a preview.
		try
		{
			this.camera.setPreviewTexture(surface);
			
			if(Tracing.isClassEnabled(9))
			{
				Tracing.TRACE(9, 
							Log.INFO,
							"SurfaceTexture created and attached to cam...");
			}
			
			this.camera.startPreview();
			
			Parameters p = this.camera.getParameters();
			String focusMode = p.getFocusMode();
			if(focusMode.equals(Parameters.FOCUS_MODE_AUTO))
			{
				if(Tracing.isClassEnabled(9))
				{
					Tracing.TRACE(9, 
								Log.INFO,
								"triggering auto focus for Auto mode");
				}
				this.camera.autoFocus(null);
			}						
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		
		if(Tracing.isClassEnabled(9))
		{
			Tracing.TRACE(9, 
						1,
						"VideoPreview::onSurfaceTextureAvailable () returns");
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
	    // The surface has changed size; restart the camera preview
		if(Tracing.isClassEnabled(9))
		{
			Tracing.TRACE(9, 
						0,
						"call to VideoPreview::onSurfaceTextureSizeChanged (., width: " + width + ", height: " + height + ")");
		}
		
		// The restart stops the running preview, reattaches the given texture and starts again.
		// Failures while stopping are ignored, as they are for a preview that never ran.
		if(surface != null)
		{
			//try stopping the preview if it's running
			try
			{
				Parameters p = this.camera.getParameters();
				String focusMode = p.getFocusMode();
				if(focusMode.equals(Parameters.FOCUS_MODE_AUTO))
					this.camera.autoFocus(null);
				
				this.camera.stopPreview();
			}
			catch (Exception e)
			{
				//ignore: tried to stop a non-existent preview							
			}

			try
			{
				this.camera.setPreviewTexture(surface);
				
				if(Tracing.isClassEnabled(9))
				{
					Tracing.TRACE(9, 
								Log.INFO,
								"SurfaceTexture created and attached to cam...");
				}
				
				this.camera.startPreview();
				
				Parameters p = this.camera.getParameters();
				String focusMode = p.getFocusMode();
				if(focusMode.equals(Parameters.FOCUS_MODE_AUTO))
				{
					if(Tracing.isClassEnabled(9))
					{
						Tracing.TRACE(9, 
									Log.INFO,
									"triggering auto focus for Auto mode");
					}
					this.camera.autoFocus(null);
				}						
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if(Tracing.isClassEnabled(9))
		{
			Tracing.TRACE(9, 
						1,
						"VideoPreview::onSurfaceTextureSizeChanged () returns");
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		// the preview is stopped and detached; TextureView releases the surface texture
		try
		{
			// Any exception is ignored, so the callback still clears the field and returns true.
			this.camera.stopPreview();
			this.camera.setPreviewTexture(null);
		}
		catch (Exception e)
		{
			// ignore: tried to stop a non-existent preview
		}
		this.previewTexture = null;
		
		if(Tracing.isClassEnabled(9))
		{
			Tracing.TRACE(9, 
						Log.INFO,
						"VideoPreview::onSurfaceTextureDestroyed () returns true");
		}
		
		// Returning true means TextureView releases the SurfaceTexture. previewTexture is cleared
		// until the next onSurfaceTextureAvailable.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
		// invoked every time there's a new Camera preview frame
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		if(Tracing.isClassEnabled(9))
		{
			Tracing.TRACE(9, 
					Log.INFO, 
					"finalized VideoPreview...");
		}
	    // Only traces the collection of this view; it stops and releases no camera.
	    super.finalize();
	}
}
