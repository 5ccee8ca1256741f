/*
 * Runs a drawing screen on a Samsung S Pen SDK canvas where the user draws or erases over a
 * background picture loaded from a saved screenshot, stamps one of four cloud bitmaps, and shares
 * the result as a PNG. Every button tap goes through onClick, and the two radio groups act as a
 * shared mode flag: a checked cloud button turns off freehand drawing, so the next pen lift in
 * onTouchPen calls insertCloudImage and then rechecks the draw group. Canvas setup that needs the
 * SDK ready waits for the initialize callback, which builds the setting views and sets the
 * background. Sharing first writes the canvas to a fixed file through saveCanvasImage and
 * saveBitmapPNG, then shareImage hands that same file to a chooser.
 */
package com.valmenix.fromcheese;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.samsung.samm.common.SObjectImage;
import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The activity is the click listener for every button, so onClick tells buttons apart by comparing
 * the view reference with each field.
 */
public class SCanvasActivity extends Activity implements View.OnClickListener{
	private final static String TAG = "CustomUnityActivities";
	
    private static final String PACKAGE_NAME = "com.valmenix.fromcheese";
    /**
     * SCREENSHOT_FILENAME is read as the background in onInitialized, and SAVETO_FILENAME is
     * written by saveCanvasImage and read by shareImage; all three resolve it under
     * getExternalFilesDir(null), so those paths must stay in step.
     */
    private static final String SCREENSHOT_FILENAME = "screenshot.png";
    private static final String SAVETO_FILENAME = "toShare.png";
      
	private SCanvasView m_SCanvas = null;
	private Resources m_Res = null;
	private RadioGroup m_DrawGrp = null;
	private RadioButton m_PenBtn = null;
	private RadioButton m_EraserBtn = null;
	private ImageButton m_ClearAllBtn = null;
	private ImageButton m_ShareBtn = null;
	private ImageButton m_BackBtn = null;
	
	private RadioGroup m_CloudGrp = null;
	private RadioButton m_Cloud1Btn = null;
	private RadioButton m_Cloud1mirrorBtn = null;
	private RadioButton m_Cloud2Btn = null;
	private RadioButton m_Cloud2mirrorBtn = null;
	private Bitmap mCloud1Img = null;
	private Bitmap mCloud1MirrorImg = null;
	private Bitmap mCloud2Img = null;
	private Bitmap mCloud2MirrorImg = null;
	/**
	 * Each offset is the fraction of the scaled cloud, x from the left and y from the top, that
	 * lands on the tap point; with a 200x100 cloud1 at scale 0.75 and a tap at (400,300), the rect
	 * is 362.5..512.5 by 234.075..309.075, and 234.075 + 0.879 * 75 = 300.
	 */
	private PointF mCloud1Off = new PointF(0.25f, 0.879f);
	private PointF mCloud2Off = new PointF(0.03f, 0.91f);
	private float mCloudScale = 0.75f;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "SCanvasActivity onCreate()");
		
		// Set up basic app stuff.
        super.onCreate(savedInstanceState);
       
        // Set up the resources handle.
		m_Res = getResources();
		
		// Set up our UI.
        setContentView(m_Res.getIdentifier("main", "layout", PACKAGE_NAME));
        // Views, layouts and drawables are all found by name with getIdentifier in PACKAGE_NAME
        // rather than by generated R constants, so a renamed resource shows up only at runtime,
        // where getIdentifier returns 0.
        m_SCanvas = (SCanvasView)findViewById(m_Res.getIdentifier("canvas_view", "id", PACKAGE_NAME));
        m_DrawGrp = (RadioGroup)findViewById(m_Res.getIdentifier("draw_group", "id", PACKAGE_NAME));
        m_PenBtn = (RadioButton)findViewById(m_Res.getIdentifier("penBtn", "id", PACKAGE_NAME));
        m_PenBtn.setOnClickListener(this);
        m_EraserBtn = (RadioButton)findViewById(m_Res.getIdentifier("eraserBtn", "id", PACKAGE_NAME));
        m_EraserBtn.setOnClickListener(this);
        m_ClearAllBtn = (ImageButton)findViewById(m_Res.getIdentifier("clearallBtn", "id", PACKAGE_NAME));
        m_ClearAllBtn.setOnClickListener(this);
        m_ShareBtn = (ImageButton)findViewById(m_Res.getIdentifier("shareBtn", "id", PACKAGE_NAME));
        m_ShareBtn.setOnClickListener(this);
        m_BackBtn = (ImageButton)findViewById(m_Res.getIdentifier("backBtn", "id", PACKAGE_NAME));
        m_BackBtn.setOnClickListener(this);
        m_CloudGrp = (RadioGroup)findViewById(m_Res.getIdentifier("cloud_group", "id", PACKAGE_NAME));
        m_Cloud1Btn = (RadioButton)findViewById(m_Res.getIdentifier("cloud1Btn", "id", PACKAGE_NAME));
        m_Cloud1Btn.setOnClickListener(this);
        m_Cloud1mirrorBtn = (RadioButton)findViewById(m_Res.getIdentifier("cloud1mirrorBtn", "id", PACKAGE_NAME));
        m_Cloud1mirrorBtn.setOnClickListener(this);
        m_Cloud2Btn = (RadioButton)findViewById(m_Res.getIdentifier("cloud2Btn", "id", PACKAGE_NAME));
        m_Cloud2Btn.setOnClickListener(this);
        m_Cloud2mirrorBtn = (RadioButton)findViewById(m_Res.getIdentifier("cloud2mirrorBtn", "id", PACKAGE_NAME));
        m_Cloud2mirrorBtn.setOnClickListener(this);
        // The four cloud bitmaps are decoded once here and reused for every insertion;
        // insertCloudImage reads their width and height to size each placed cloud.
        mCloud1Img = BitmapFactory.decodeResource(m_Res, m_Res.getIdentifier("cloud1", "drawable", PACKAGE_NAME));
        mCloud1MirrorImg = BitmapFactory.decodeResource(m_Res, m_Res.getIdentifier("cloud1_mirror", "drawable", PACKAGE_NAME));
        mCloud2Img = BitmapFactory.decodeResource(m_Res, m_Res.getIdentifier("cloud2", "drawable", PACKAGE_NAME));
        mCloud2MirrorImg = BitmapFactory.decodeResource(m_Res, m_Res.getIdentifier("cloud2_mirror", "drawable", PACKAGE_NAME));
        
        // Proceed to set up the sCanvas stuff.
        m_SCanvas.setSCanvasInitializeListener(mSCanvasInitializeListener);
        m_SCanvas.setSPenTouchListener(mSCanvasSPenTouchListener);
        
        // Choose the pen button at first. 
        m_DrawGrp.check(m_Res.getIdentifier("penBtn", "id", PACKAGE_NAME));
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "SCanvasActivity onDestroy()");
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "SCanvasActivity onPause()");
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "SCanvasActivity onResume()");
		
        super.onResume();
	}
	
	@Override
	public void onClick(View v)
	{
		// Canvas mode 10 is the pen mode, 11 the eraser mode.
		if(v == m_PenBtn) {
			Log.v(TAG, "SCanvasActivity onClick() - Pen Button");
			
	        // A second tap on pen while already in pen mode, with no cloud armed, opens or closes
	        // the pen setting view instead of resetting the mode.
	        if(m_SCanvas.getCanvasMode() == 10 && m_CloudGrp.getCheckedRadioButtonId() < 0)
	            m_SCanvas.toggleShowSettingView(1);
	        else 
	            m_SCanvas.setCanvasMode(10);
	        
	        m_SCanvas.setDrawable(true);
	        // Clearing the cloud group disarms any pending cloud, so the next pen touch draws
	        // instead of placing an image.
	        m_CloudGrp.clearCheck();
		}
		else if(v == m_EraserBtn) {
			Log.v(TAG, "SCanvasActivity onClick() - Eraser Button");
			
			// Mirrors the pen branch: a repeat tap in eraser mode with no cloud armed toggles the
			// eraser setting view.
			if(m_SCanvas.getCanvasMode() == 11 && m_CloudGrp.getCheckedRadioButtonId() < 0)
				m_SCanvas.toggleShowSettingView(2);
			else
                m_SCanvas.setCanvasMode(11);
				
			m_SCanvas.setDrawable(true);
			m_CloudGrp.clearCheck();
		} 
		else if(v == m_ClearAllBtn) {
			Log.v(TAG, "SCanvasActivity onClick() - Clear All Button");
			
			// Clear the canvas.
			m_SCanvas.clearAll(false);
		}
		else if(v == m_ShareBtn) {
			Log.v(TAG, "SCanvasActivity onClick() - Share Button");
			
			// Save the whole canvas image, not only the foreground.
			// A failed save shares nothing, so no stale or partly written image goes out.
			if (saveCanvasImage(false))
				shareImage();
		}
		else if(v == m_BackBtn) {
			Log.v(TAG, "SCanvasActivity onClick() - Back Button");
			
			finish();
		}
		else if(v == m_Cloud1Btn || v == m_Cloud1mirrorBtn || v == m_Cloud2Btn || v == m_Cloud2mirrorBtn) {
			Log.v(TAG, "SCanvasActivity onClick() - Cloud Button");
			
			// Only the cloud group stays checked; onTouchPen later rechecks pen or eraser from the
			// canvas mode once the cloud is placed.
			m_DrawGrp.clearCheck();
			
			// Disable drawing so that the next pen touch places the chosen cloud instead.
			m_SCanvas.setDrawable(false);
		}
	}

	public void shareImage() {
		// Rebuilds the same path saveCanvasImage writes; if the file is missing, it logs and
		// returns without starting any chooser.
		File imgToShare = new File(getExternalFilesDir(null), SAVETO_FILENAME);
		
		if (!imgToShare.exists())
		{
			Log.d(TAG, "The file to be shared does not exist: " + imgToShare.getAbsolutePath());
			return;
		}
		
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		// The file Uri goes in EXTRA_STREAM with the image/png type, and the chooser lets the user
		// pick the receiving app.
		Uri imgToShareUri = Uri.fromFile(imgToShare);

		sharingIntent.setType("image/png");
		sharingIntent.putExtra(Intent.EXTRA_STREAM, imgToShareUri);

		startActivity(Intent.createChooser(sharingIntent, "Share image using"));
	}
	
	/**
	 * Overwrites toShare.png on every call and returns saveBitmapPNG's result; the share button
	 * passes false so the background is included.
	 */
	public boolean saveCanvasImage(boolean bSaveOnlyForegroundImage) {
        // Get the bitmap from the SCanvas object.
        Bitmap bmCanvas = m_SCanvas.getCanvasBitmap(bSaveOnlyForegroundImage);
        
        File fileToSave = new File(getExternalFilesDir(null), SAVETO_FILENAME);
        Log.d(TAG, "Save Path = " + fileToSave.getAbsolutePath());
        
        return saveBitmapPNG(fileToSave.getAbsolutePath(), bmCanvas);
    }

	// Helper function for writing png file from a bitmap
    boolean saveBitmapPNG(String strFileName, Bitmap bitmap) {
        // A null bitmap from the canvas ends the save here with false, before any file is touched.
        if(strFileName == null || bitmap == null)
            return false;
        
        boolean bSuccess1 = false;
        boolean bSuccess2 = false;
        boolean bSuccess3 = false;
        
        File saveFile = new File(strFileName);

        // An old file is deleted first because createNewFile returns false when the file already
        // exists, which would leave bSuccess1 false.
        if(saveFile.exists() && !saveFile.delete()) 
            return false;
        
        try {
            bSuccess1 = saveFile.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        OutputStream out = null;
        try {
            out = new FileOutputStream(saveFile);
            // PNG is lossless, so Android ignores the quality value; compress returns false if
            // encoding fails, and an exception opening the stream is caught and leaves bSuccess2
            // false.
            bSuccess2 = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
         } catch (Exception e) {
             e.printStackTrace();
        }

        // bSuccess3 becomes true only when a stream was opened and both flush and close completed
        // without throwing.
        try {
            if (out != null) {
               out.flush();
               out.close();
               bSuccess3 = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // All three steps must succeed for true; any failed step gives false even if a file was
        // left on disk.
        return (bSuccess1 && bSuccess2 && bSuccess3);
    }
    
    
    /**
     * Picks the bitmap for the checked cloud button and builds its rect from the tap point: left
     * is touchX plus the x offset, bottom is touchY plus the y offset, and the size is the bitmap
     * size times mCloudScale. The mirror buttons use 1 minus the x fraction, so cloud1 mirror
     * anchors 75% across instead of 25%, matching the flipped picture.
     */
    void insertCloudImage(final int touchX, final int touchY) {
        Bitmap cloudImg = null;
        PointF cloudOffsetPt = new PointF();
        RectF cloudRect = new RectF();
        
        // The checked id is compared with ids looked up by name, so these names must match the
        // ones used in onCreate.
        final int iCheckedBtn = m_CloudGrp.getCheckedRadioButtonId();
        if (iCheckedBtn == m_Res.getIdentifier("cloud1Btn", "id", PACKAGE_NAME)) {
            cloudImg = mCloud1Img;
            cloudOffsetPt.x = -mCloud1Off.x * cloudImg.getWidth() * mCloudScale;
            cloudOffsetPt.y = (1.0f - mCloud1Off.y) * cloudImg.getHeight() * mCloudScale;
            cloudRect.set(touchX + cloudOffsetPt.x, touchY + cloudOffsetPt.y - cloudImg.getHeight() * mCloudScale, 
                    touchX + cloudOffsetPt.x + cloudImg.getWidth() * mCloudScale, touchY + cloudOffsetPt.y);
        }
        else if (iCheckedBtn == m_Res.getIdentifier("cloud1mirrorBtn", "id", PACKAGE_NAME)) {
            cloudImg = mCloud1MirrorImg;
            cloudOffsetPt.x = -(1.0f - mCloud1Off.x) * cloudImg.getWidth() * mCloudScale;
            cloudOffsetPt.y = (1.0f - mCloud1Off.y) * cloudImg.getHeight() * mCloudScale;
            cloudRect.set(touchX + cloudOffsetPt.x, touchY + cloudOffsetPt.y - cloudImg.getHeight() * mCloudScale, 
                    touchX + cloudOffsetPt.x + cloudImg.getWidth() * mCloudScale, touchY + cloudOffsetPt.y);
        }
        else if (iCheckedBtn == m_Res.getIdentifier("cloud2Btn", "id", PACKAGE_NAME)) {
            cloudImg = mCloud2Img;
            cloudOffsetPt.x = -mCloud2Off.x * cloudImg.getWidth() * mCloudScale;
            cloudOffsetPt.y = (1.0f - mCloud2Off.y) * cloudImg.getHeight() * mCloudScale;
            cloudRect.set(touchX + cloudOffsetPt.x, touchY + cloudOffsetPt.y - cloudImg.getHeight() * mCloudScale, 
                    touchX + cloudOffsetPt.x + cloudImg.getWidth() * mCloudScale, touchY + cloudOffsetPt.y);
        }
        else if (iCheckedBtn == m_Res.getIdentifier("cloud2mirrorBtn", "id", PACKAGE_NAME)) {
            cloudImg = mCloud2MirrorImg;
            cloudOffsetPt.x = -(1.0f - mCloud2Off.x) * cloudImg.getWidth() * mCloudScale;
            cloudOffsetPt.y = (1.0f - mCloud2Off.y) * cloudImg.getHeight() * mCloudScale;
            cloudRect.set(touchX + cloudOffsetPt.x, touchY + cloudOffsetPt.y - cloudImg.getHeight() * mCloudScale, 
                    touchX + cloudOffsetPt.x + cloudImg.getWidth() * mCloudScale, touchY + cloudOffsetPt.y);
        }
        
        // Create a SAMM object image and register it with the SCanvas object.
        SObjectImage sImageObject = new SObjectImage();
        // The rect sets both position and drawn size, so the cloud appears scaled by mCloudScale
        // rather than at its bitmap size.
        sImageObject.setRect(cloudRect);
        sImageObject.setImageBitmap(cloudImg);
        
        // Insert the object image into the SCanvas object.
        m_SCanvas.insertSAMMImage(sImageObject, false);
    }
    
	/**
	 * Runs once the SDK canvas is ready; it wires the setting views to this package's resources
	 * and then loads the background.
	 */
	SCanvasInitializeListener mSCanvasInitializeListener = new SCanvasInitializeListener() {
		@Override
		public void onInitialized() {
			Log.v(TAG, "SCanvasActivity onInitialized()");

			// 1. Setup of the SDK setting views.
			HashMap<String, Integer> SettingResourceMapInt = new HashMap<String, Integer>();
			
			// Step 1.1. Tell the SDK that we have the custom view of resource ID "mspinner" from the com.valmenix.fromcheese package.
			SettingResourceMapInt.put("R.layout.mspinner",m_Res.getIdentifier("mspinner", "layout", PACKAGE_NAME));

			// Step 1.2. Tell the SDK that it needs to grab each of these strings, pen_settings, eraser_settings and clear_all.
			SettingResourceMapInt.put("R.string.pen_settings", 		m_Res.getIdentifier("pen_settings", "string", PACKAGE_NAME));
			SettingResourceMapInt.put("R.string.eraser_settings", 	m_Res.getIdentifier("eraser_settings", "string", PACKAGE_NAME));
			SettingResourceMapInt.put("R.string.clear_all", 		m_Res.getIdentifier("clear_all", "string", PACKAGE_NAME));

			HashMap<String, String> SettingResourceMapString = new HashMap<String, String>();
			// Text values go in a separate map from the integer resource ids; this entry names the
			// folder the SDK loads its own assets from.
			SettingResourceMapString.put("R.string.sdk_resource_path", "spen_sdk_resource_default");

			// Step 1.3. Look up the layout container for the setting views.
	        RelativeLayout container = (RelativeLayout)findViewById(m_Res.getIdentifier("canvas_container", "id", PACKAGE_NAME));

			// Step 1.4. Hand the resource mappings and container handles over to the SDK
			m_SCanvas.createSettingView(container, SettingResourceMapInt, SettingResourceMapString);	

			// Disable zoom.
	        m_SCanvas.setCanvasZoomEnable(false);

	        // decodeFile returns null when the screenshot is missing or cannot be decoded, and
	        // that null is passed straight to setBackgroundImage.
	        File fileToLoadBackgroundImage = new File(getExternalFilesDir(null), SCREENSHOT_FILENAME);
	        Bitmap bImage = BitmapFactory.decodeFile(fileToLoadBackgroundImage.getAbsolutePath());
	        m_SCanvas.setBackgroundImage(bImage);
		}
	};

	/**
	 * Only onTouchPen has logic; the other callbacks log or return false.
	 */
	SPenTouchListener mSCanvasSPenTouchListener = new SPenTouchListener() {
        
        @Override
        public boolean onTouchFinger(View v, MotionEvent event) {   
            
            return false;
        }
        
        @Override
        public void onTouchButtonUp(View v, MotionEvent event) {
            Log.v(TAG, "onTouchButtonUp()");
        }
        
        @Override
        public void onTouchButtonDown(View v, MotionEvent event) {
            Log.v(TAG, "onTouchButtonDown()");
        }
        
        @Override
        public boolean onTouchPenEraser(View v, MotionEvent event) {
            return false;
        }
        
        @Override
        public boolean onTouchPen(View v, MotionEvent event) {
        	
            // A checked cloud button, with an id of 0 or more, means a cloud is armed; with none
            // checked the id is -1 and the touch is ignored here.
            if(m_CloudGrp.getCheckedRadioButtonId() >= 0) {
                // Acting only on ACTION_UP places the cloud where the pen lifts; drawing was
                // turned off when the cloud was chosen, so the earlier down and move events leave
                // no stroke.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    insertCloudImage((int)event.getX(), (int)event.getY());
                    m_CloudGrp.clearCheck();
                    
                    // Restore the draw button matching the current canvas mode (10: pen, 11: eraser).
                    if(m_SCanvas.getCanvasMode() == 10)
                        m_DrawGrp.check(m_Res.getIdentifier("penBtn", "id", PACKAGE_NAME));
                    else if(m_SCanvas.getCanvasMode() == 11)
                        m_DrawGrp.check(m_Res.getIdentifier("eraserBtn", "id", PACKAGE_NAME));
            
                    // Turning drawing back on last makes the following touches draw again with the
                    // restored mode.
                    m_SCanvas.setDrawable(true);
                }
            }
           
            // Returns false in every case, whether or not a cloud was placed.
            return false;
        }
	};
}
