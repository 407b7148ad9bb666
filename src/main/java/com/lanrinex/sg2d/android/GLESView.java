/*
 * Hosts a native 2D engine inside an OpenGL ES surface, passing surface lifecycle, drawing, touch,
 * pointer, joystick, gamepad and key input to SG2DNative through opaque long handles. The
 * constructor fixes EGL config and context choice and starts a frame handler. Then
 * onSurfaceCreated obtains the render worker handle and the first onSurfaceChanged creates the
 * native window handle that most later calls pass. Each input path either calls native code at
 * once when mThreadingRender is set or queues the call onto the GL thread with queueEvent. Soft
 * keyboard text arrives either through the system IME, with InputViewAdjuster polling to shift the
 * view above the keyboard, or through the InputViewCollector overlay when UseAndroidEdit is set.
 */
package com.lanrinex.sg2d.android;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrinex.sg2d.android.clip.ClipBoard;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as its own Renderer, so onSurfaceCreated, onSurfaceChanged and onDrawFrame run on the GL
 * thread owned by GLSurfaceView.
 */
public class GLESView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	private static String TAG = "GLESView";
	/**
	 * Global switch read by showKeyboard and by the gamepad back-key branch: true routes text
	 * entry through the overlay EditText, false through the IME connection built in
	 * onCreateInputConnection.
	 */
	public static Boolean UseAndroidEdit = false;
	private static final boolean DEBUG = false;
	/**
	 * Added to the input rectangle's y in showKeyboard before it is handed to InputViewAdjuster,
	 * so callers set it to the offset between the view's coordinates and the window's.
	 */
	public int mContentTopHeight;
	
	/**
	 * Native application handle supplied by the creator; passed to frame, keyboard-close and
	 * edit-init calls.
	 */
	private long cApplication;
	/**
	 * Stays 0 until the first onSurfaceChanged stores the handle from windowInitialize; input
	 * forwarded before that carries 0.
	 */
	private long cRenderWindow;
	/**
	 * Starts at 0 and is replaced by each renderSurfaceCreated call, which receives the previous
	 * value.
	 */
	private long cRenderWorker;
	private GLESFrameHandler frameHandler;
	/**
	 * Requested sample count, used both as the multisample target for ConfigChooser and as a flag
	 * passed to renderSurfaceCreated.
	 */
	private int mAntiAlias;
	private boolean mDepthStencilEnabled;
	private float mScreenDensity;
	/**
	 * When true, native input calls run on the calling thread and the draw loop only draws the
	 * worker's frame; when false, input is queued to the GL thread and each draw runs a full
	 * application frame.
	 */
	private boolean mThreadingRender;
	/**
	 * While true, onTouchEvent swallows every touch; the overlay editor sets it on show and clears
	 * it on hide.
	 */
	public boolean mTouching;
	/**
	 * Last integer position per pointer, keyed by pointer id plus one, so MOVE events with no
	 * whole-pixel change are not sent to native code.
	 */
	private HashMap<Integer, Point> mPointerPositionMap;

	/**
	 * Only created below Honeycomb, where getView returns this wrapper instead of the view itself.
	 */
	private RelativeLayout mLayoutView;
	
	//input support
	private Context mContext;
	/**
	 * Keyboard code stored by showKeyboard and mapped to an InputType and IME flags.
	 */
	private int mKeyboardType;
	/**
	 * Return-key code stored by showKeyboard and mapped to an IME action id.
	 */
	private int mReturnType;
	private InputViewAdjuster mInputViewAdjuster;
	private InputViewCollector mInputViewCollector;
    /**
     * Bound to the looper of the thread that constructs the view; used to post keyboard commands
     * and, in threaded mode, the surface-size command.
     */
    private Handler mUIThreadHandler = new Handler(Looper.myLooper());
    
	
	/**
	 * Accepts only configs whose RGBA, depth and stencil sizes equal the requested values exactly,
	 * then prefers the multisampled one whose sample count is nearest the request.
	 */
	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser 
	{

        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil,int sample) {
            mRedSize = r;
            mGreenSize = g;
            mBlueSize = b;
            mAlphaSize = a;
            mDepthSize = depth;
            mStencilSize = stencil;
            mSampler = sample;
        }

        /* This EGL config specification is used to specify 2.0 rendering.
         * We use a minimum size of 4 bits for red/green/blue, but will
         * perform actual matching in chooseConfig() below.
         */
        private static int EGL_OPENGL_ES2_BIT = 4;
        /**
         * Loose query, at least 4 bits per colour channel and ES 2 renderable, so the exact
         * filtering happens in the three-argument chooseConfig.
         */
        private static int[] s_configAttribs2 =
        {
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) 
        {
            /* Get the number of minimally matching EGL configurations
             */
            int[] num_config = new int[1];
            // With a null array this call only counts the matching configs into num_config.
            egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

            int numConfigs = num_config[0];

            // Throwing here stops GLSurfaceView from creating the surface at all.
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }

            /* Allocate then read the array of minimally matching EGL configs
             */
            EGLConfig[] configs = new EGLConfig[numConfigs];
            // Second call fills the array sized by the count from the first.
            egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

            if (DEBUG) {
                 printConfigs(egl, display, configs);
            }
            /* Now return the "best" one
             */
            return chooseConfig(egl, display, configs);
        }

        /**
         * Worked case with mSampler 4: a multisampled config with 2 samples gives diff 2 against
         * lastDiff 4 and becomes chosen, then one with 4 samples gives diff 0 and is returned at
         * once. With mSampler 0 lastDiff starts at 0, so nothing replaces the first exact-format
         * config. Returns null when no config matches the format exactly.
         */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
                EGLConfig[] configs) {
            EGLConfig chosen = null;
            int chosenSample = 0;
            for(EGLConfig config : configs) {
				int d = findConfigAttrib(egl, display, config,
						EGL10.EGL_DEPTH_SIZE, 0);
				int s = findConfigAttrib(egl, display, config,
						EGL10.EGL_STENCIL_SIZE, 0);
				// Depth and stencil are checked first so the colour queries are skipped for
				// configs already ruled out.
				if (d != mDepthSize || s != mStencilSize) {
					continue;
				}

				int r = findConfigAttrib(egl, display, config,
						EGL10.EGL_RED_SIZE, 0);
				int g = findConfigAttrib(egl, display, config,
						EGL10.EGL_GREEN_SIZE, 0);
				int b = findConfigAttrib(egl, display, config,
						EGL10.EGL_BLUE_SIZE, 0);
				int a = findConfigAttrib(egl, display, config,
						EGL10.EGL_ALPHA_SIZE, 0);
				if (r != mRedSize || g != mGreenSize || b != mBlueSize
						|| a != mAlphaSize) {
					continue;
				}

				// The first exact-format match is kept as the fallback when no multisampled config
				// gets closer to the requested count.
				if(chosen == null) {
					chosen = config;
				}
				if(DEBUG) {
					printConfig(egl, display, config);
				}
				
				int sample = findConfigAttrib(egl, display, config,EGL10.EGL_SAMPLES, 0);
				// Only configs that report sample buffers compete on sample count; others can only
				// be the fallback.
				if(findConfigAttrib(egl, display, config,EGL10.EGL_SAMPLE_BUFFERS, 0) > 0) {
					int diff = Math.abs(sample - mSampler);
					int lastDiff = Math.abs(chosenSample - mSampler);
					if(diff < lastDiff)
					{
						if(diff == 0)
						{
							return config;
						}
						chosen = config;
						chosenSample = sample;
					}
				}
			}
			
			return chosen;
        }

        /**
         * Reads through the shared one-element mValue buffer and returns defaultValue when the
         * query fails, so a missing attribute reads as 0 in the callers above.
         */
        private int findConfigAttrib(EGL10 egl, EGLDisplay display,
                EGLConfig config, int attribute, int defaultValue) {

            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            }
            return defaultValue;
        }

        /**
         * Debug dump of every candidate, reached only when DEBUG is true.
         */
        private void printConfigs(EGL10 egl, EGLDisplay display,
            EGLConfig[] configs) {
            int numConfigs = configs.length;
            String TAG = "GLESView";
            Log.w(TAG, String.format("%d configurations", numConfigs));
            for (int i = 0; i < numConfigs; i++) {
                Log.w(TAG, String.format("Configuration %d:\n", i));
                printConfig(egl, display, configs[i]);
            }
        }

        /**
         * Logs each attribute by name; the two arrays are parallel, so an entry added to one needs
         * its partner at the same index in the other.
         */
        private void printConfig(EGL10 egl, EGLDisplay display,
                EGLConfig config) {
            int[] attributes = {
                    EGL10.EGL_BUFFER_SIZE,
                    EGL10.EGL_ALPHA_SIZE,
                    EGL10.EGL_BLUE_SIZE,
                    EGL10.EGL_GREEN_SIZE,
                    EGL10.EGL_RED_SIZE,
                    EGL10.EGL_DEPTH_SIZE,
                    EGL10.EGL_STENCIL_SIZE,
                    EGL10.EGL_CONFIG_CAVEAT,
                    EGL10.EGL_CONFIG_ID,
                    EGL10.EGL_LEVEL,
                    EGL10.EGL_MAX_PBUFFER_HEIGHT,
                    EGL10.EGL_MAX_PBUFFER_PIXELS,
                    EGL10.EGL_MAX_PBUFFER_WIDTH,
                    EGL10.EGL_NATIVE_RENDERABLE,
                    EGL10.EGL_NATIVE_VISUAL_ID,
                    EGL10.EGL_NATIVE_VISUAL_TYPE,
                    0x3030, // EGL_PRESERVED_RESOURCES
                    EGL10.EGL_SAMPLES,
                    EGL10.EGL_SAMPLE_BUFFERS,
                    EGL10.EGL_SURFACE_TYPE,
                    EGL10.EGL_TRANSPARENT_TYPE,
                    EGL10.EGL_TRANSPARENT_RED_VALUE,
                    EGL10.EGL_TRANSPARENT_GREEN_VALUE,
                    EGL10.EGL_TRANSPARENT_BLUE_VALUE,
                    0x3039, // EGL_BIND_TO_TEXTURE_RGB
                    0x303A, // EGL_BIND_TO_TEXTURE_RGBA
                    0x303B, // EGL_MIN_SWAP_INTERVAL
                    0x303C, // EGL_MAX_SWAP_INTERVAL
                    EGL10.EGL_LUMINANCE_SIZE,
                    EGL10.EGL_ALPHA_MASK_SIZE,
                    EGL10.EGL_COLOR_BUFFER_TYPE,
                    EGL10.EGL_RENDERABLE_TYPE,
                    0x3042 // EGL_CONFORMANT
           };
           String[] names = {
                    "EGL_BUFFER_SIZE",
                    "EGL_ALPHA_SIZE",
                    "EGL_BLUE_SIZE",
                    "EGL_GREEN_SIZE",
                    "EGL_RED_SIZE",
                    "EGL_DEPTH_SIZE",
                    "EGL_STENCIL_SIZE",
                    "EGL_CONFIG_CAVEAT",
                    "EGL_CONFIG_ID",
                    "EGL_LEVEL",
                    "EGL_MAX_PBUFFER_HEIGHT",
                    "EGL_MAX_PBUFFER_PIXELS",
                    "EGL_MAX_PBUFFER_WIDTH",
                    "EGL_NATIVE_RENDERABLE",
                    "EGL_NATIVE_VISUAL_ID",
                    "EGL_NATIVE_VISUAL_TYPE",
                    "EGL_PRESERVED_RESOURCES",
                    "EGL_SAMPLES",
                    "EGL_SAMPLE_BUFFERS",
                    "EGL_SURFACE_TYPE",
                    "EGL_TRANSPARENT_TYPE",
                    "EGL_TRANSPARENT_RED_VALUE",
                    "EGL_TRANSPARENT_GREEN_VALUE",
                    "EGL_TRANSPARENT_BLUE_VALUE",
                    "EGL_BIND_TO_TEXTURE_RGB",
                    "EGL_BIND_TO_TEXTURE_RGBA",
                    "EGL_MIN_SWAP_INTERVAL",
                    "EGL_MAX_SWAP_INTERVAL",
                    "EGL_LUMINANCE_SIZE",
                    "EGL_ALPHA_MASK_SIZE",
                    "EGL_COLOR_BUFFER_TYPE",
                    "EGL_RENDERABLE_TYPE",
                    "EGL_CONFORMANT"
           };
           String TAG = "GLESView";
           int[] value = new int[1];
           for (int i = 0; i < attributes.length; i++) {
               int attribute = attributes[i];
               String name = names[i];
               // On a failed query the EGL error queue is drained so the failure does not surface
               // in a later error check.
               if ( egl.eglGetConfigAttrib(display, config, attribute, value)) {
                   Log.w(TAG, String.format("  %s: %d\n", name, value[0]));
               } else {
                   while (egl.eglGetError() != EGL10.EGL_SUCCESS);
               }
           }
        }

        // Subclasses can adjust these values:
        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;        
        protected int mSampler;
        protected int mStencilSize;
        private int[] mValue = new int[1];
    }

    /**
     * Creates the context with the client version attribute set to the requested GLES major
     * version, logging EGL errors around the call.
     */
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        private int mGlesVersion;
        
        public ContextFactory(int glesVersion) {
            mGlesVersion = glesVersion;
        }
        
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            Log.w(TAG, "creating OpenGL ES " + mGlesVersion + ".0 context");
            // Drains any stale errors first so the check after creation reports only errors from
            // eglCreateContext.
            checkEglError("Before eglCreateContext", egl);
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, mGlesVersion, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl);
            return context;
        }

        public void destroyContext(EGL10 egl, EGLDisplay display,EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }
   
    /**
     * eglGetError returns and clears one error per call, so the loop logs each pending error until
     * EGL_SUCCESS comes back.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }
    
    /**
     * Maps the return-key code to an IME action: 2 and 6 both give DONE, and 0 or any unknown code
     * gives UNSPECIFIED.
     */
    private int getCurrentInputActionId()
    {
    	switch(mReturnType)
    	{
    	case 1:
    		return EditorInfo.IME_ACTION_GO;
    	case 2:
    	case 6:
    		return EditorInfo.IME_ACTION_DONE;
    	case 3:
    		return EditorInfo.IME_ACTION_NEXT;
    	case 4:
    		return EditorInfo.IME_ACTION_SEARCH;
    	case 5:	
    		return EditorInfo.IME_ACTION_SEND;
    	default:
    		return EditorInfo.IME_ACTION_UNSPECIFIED;
    	}
    }
    
    /**
     * Every keyboard type gets NO_EXTRACT_UI, which keeps the IME from opening its full-screen
     * editor; type 6 also forces ASCII.
     */
    private int getCurrentInputImeOptions() {
		switch(mKeyboardType)
		{
		case 6:	//password
			return EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		default:
			return EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		}
    }
    
    /**
     * Shared by onCreateInputConnection and the overlay EditText, so both text paths use the same
     * input type; 0 or any unknown code gives plain text.
     */
    private int getCurrentInputType()
    {
    	switch(mKeyboardType)
    	{
    	case 1:
    		return InputType.TYPE_CLASS_NUMBER;
    	case 2:
    		return InputType.TYPE_CLASS_PHONE;
    	case 3:
    		return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    	case 4:
    		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
    	case 5:
    		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    	case 6:
    		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    	default:
    		return InputType.TYPE_CLASS_TEXT;
    	}
    }
    
    /**
     * GLSurfaceView requires the context version, context factory and config chooser to be set
     * before setRenderer, which is why they come first.
     */
    public GLESView(Context context, int glesVersion, long cApplication, int antiAlias, boolean depth_stencil, boolean threading) 
    {
    	super(context);
    	this.cApplication = cApplication;
        mAntiAlias = antiAlias;
        
        mDepthStencilEnabled = depth_stencil;
    	mThreadingRender = threading;
    	setFocusable(true);
    	setFocusableInTouchMode(true);
    	
    	setEGLContextClientVersion(glesVersion);
    	setEGLContextFactory(new ContextFactory(glesVersion));
    	// Colour is always an exact 8/8/8/8; depth_stencil picks between 24/8 and 0/0, and the
    	// chooser rejects configs that differ.
    	if(mDepthStencilEnabled) {
    		setEGLConfigChooser(new ConfigChooser(8,8,8,8,24,8,mAntiAlias));
    	} else {
    		setEGLConfigChooser(new ConfigChooser(8,8,8,8,0,0,mAntiAlias));
    	}
        // Keeps the EGL context across pause where the API exists, so GL resources can survive
        // onPause.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        	setPreserveEGLContextOnPause(true);
        }
        setRenderer(this);
        mScreenDensity = context.getApplicationContext().getResources().getDisplayMetrics().density;
        mContentTopHeight = 0;
        Log.d(TAG, "screen dencity = " + mScreenDensity);
        // Below Honeycomb the view is wrapped so InputViewAdjuster can shift it through layout
        // margins, since setY is unavailable there.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) 
        {
	    	mLayoutView = new RelativeLayout(context);
	    	mLayoutView.addView(this);
        }
        
        mContext = context;
        
        mPointerPositionMap = new HashMap<Integer, Point>();
        mTouching = false;
        // The frame handler starts at 60 and runs from construction onward; setFrameRate changes
        // its rate later.
        frameHandler = new GLESFrameHandler(this, 60);
        frameHandler.start();
        
        // Hands the system clipboard to the ClipBoard singleton, only on Honeycomb and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        	ClipBoard.getSingleton().setClipBoardMgr((ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE));// 得到剪贴板管理器
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
    	// Cancelling the countdown stops its half-second polling once the view is detached.
    	if(mInputViewAdjuster != null)
    	{
    		mInputViewAdjuster.cancel();
    		mInputViewAdjuster = null;
    	}
    	super.onDetachedFromWindow();
    }
    
    public void setFrameRate(int fps)
    {
    	frameHandler.setFrameRate(fps);
    	Log.i(TAG, "set frame rate = " + fps);
    	return;
    }
    
    public long getRenderWindow()
    {
    	return cRenderWindow;
    }
    
    /*
     * getView would merge all platform differences in GLSurfaceView subclass
     * Ex: on honeycomb and latter, return 'this' always.
     * Below honeycomb, return the RelativeLayout wrapping this view.
     */
    public View getView()
    {
    	View ret = this;    	
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) 
        {
        	ret = mLayoutView;
        }
    	return ret;
    }
    
    /**
     * Writes one triple of pointer id plus one, x and y, truncated to int; pointer 0 at (12.7,
     * 40.2) becomes {1, 12, 40}.
     */
    private void makeTouchPointData(int[] data, int base, MotionEvent event, int pi)
    {
    	data[base + 0] = event.getPointerId(pi) + 1;
		data[base + 1] = (int)event.getX(pi);
		data[base + 2] = (int)event.getY(pi);
    }
    
    /**
     * Forgetting the pointer means a later pointer with the same id is treated as new and always
     * reported.
     */
    private void removePointerPosition(MotionEvent event, int pi)
    {
        int id = event.getPointerId(pi) + 1;
    	mPointerPositionMap.remove(id);
    }
    
    /**
     * Returns true when the pointer is new or its truncated position changed; moving from (10.2,
     * 5.0) to (10.9, 5.0) stays at (10, 5) and returns false.
     */
    private boolean updatePointerPosition(MotionEvent event, int pi)
    {
    	boolean dirty = false;
        int id = event.getPointerId(pi) + 1;
    	int x = (int)event.getX(pi);
    	int y = (int)event.getY(pi);
    	
    	Point lp=mPointerPositionMap.get(id);
    	if(lp == null)
    	{
    		lp = new Point(x, y);
    		mPointerPositionMap.put(id, lp);
    		dirty = true;
    	}
    	else
    	{
    		if(lp.x != x || lp.y != y)
    		{
    			lp.x = x;
    			lp.y = y;
    			dirty = true;
    		}
    	}
    	
    	return dirty;
    }
    
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
    	// Flags are OR-ed into imeOptions, keeping those the framework already set, while
    	// inputType and actionId are replaced.
    	outAttrs.imeOptions |= getCurrentInputImeOptions();
    	outAttrs.inputType = getCurrentInputType();
    	outAttrs.actionId = getCurrentInputActionId();
    	// The IME reads these attributes again whenever showKeyboard calls restartInput after
    	// changing the keyboard codes.
    	return new SGADInputConnection(this, true);
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) 
    {
    	boolean dirty = false;
    	int pc = event.getPointerCount();
        // Sized for every pointer, though DOWN and UP fill only the first triple and send a count
        // of 1.
        final int[] touchPoints = new int[pc * 3];
        // Returns true without forwarding while the overlay editor is open, so the engine sees no
        // touches behind it.
        if(mTouching)
        {
        	return true;
        }
        
		// The mask strips the pointer index bits so POINTER_DOWN and POINTER_UP match their cases;
		// getActionIndex gives which pointer changed.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
    	int index = event.getActionIndex();
    	switch(action)
    	{
		case MotionEvent.ACTION_DOWN:
    	case MotionEvent.ACTION_POINTER_DOWN:
    		// Records the starting position so the next MOVE is compared against it.
    		updatePointerPosition(event, index);
			makeTouchPointData(touchPoints, 0, event, index);
			// touchPoints is final and freshly allocated per event, so a queued Runnable still
			// sends the values taken here.
			if(mThreadingRender)
				SG2DNative.windowTouch(cRenderWindow, SG2DNative.WND_TCH_DOWN, 1, touchPoints);
			else
				queueEvent(new Runnable() {
		           @Override
		           public void run() {
		               SG2DNative.windowTouch(cRenderWindow, SG2DNative.WND_TCH_DOWN, 1, touchPoints);
		           }});
			break;
    	case MotionEvent.ACTION_POINTER_UP:	
    	case MotionEvent.ACTION_UP:
    		// Removed before reporting UP so the map holds only pointers still down.
    		removePointerPosition(event, index);
    		makeTouchPointData(touchPoints, 0, event, index);
    		if(mThreadingRender)
    			SG2DNative.windowTouch(cRenderWindow, SG2DNative.WND_TCH_UP, 1, touchPoints);
    		else
    			queueEvent(new Runnable() {
	               @Override
	               public void run() {
	                   SG2DNative.windowTouch(cRenderWindow, SG2DNative.WND_TCH_UP, 1, touchPoints);
	               }});
    		break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_CANCEL:
			// MOVE and CANCEL report all pointers, while updatePointerPosition tracks whether any
			// of them moved.
			for (int i=0;i<pc;i++) 
			{
				if(updatePointerPosition(event, i))
	    			dirty = true;
				makeTouchPointData(touchPoints, i * 3, event, i);
			}
		
			// CANCEL is always forwarded; MOVE only when some pointer changed by a whole pixel.
			if(dirty || action == MotionEvent.ACTION_CANCEL) 
			{
				if(mThreadingRender)
					SG2DNative.windowTouch(cRenderWindow, action != MotionEvent.ACTION_MOVE?SG2DNative.WND_TCH_CANCEL:SG2DNative.WND_TCH_MOVE, pc, touchPoints);
				else
					queueEvent(new Runnable() {
		                @Override
		                public void run() {
		                    SG2DNative.windowTouch(cRenderWindow, action != MotionEvent.ACTION_MOVE?SG2DNative.WND_TCH_CANCEL:SG2DNative.WND_TCH_MOVE, pc, touchPoints);
		                }
		            });
			}
			break;
    	}
        
        // Always consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }
    
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
    	// Joystick axis moves forward X and Y; the device is named by its descriptor on Jelly Bean
    	// and later, otherwise by its numeric id.
    	if ( (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK)==InputDevice.SOURCE_CLASS_JOYSTICK &&
    		 event.getAction() == MotionEvent.ACTION_MOVE )
    	{
    		final String devId;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) devId = event.getDevice().getDescriptor();
            else devId = String.valueOf(event.getDevice().getId());

    	    /* Process the current movement sample in the batch (position of the last poll) */
    	    final float x = event.getAxisValue(MotionEvent.AXIS_X);
    	    final float y = event.getAxisValue(MotionEvent.AXIS_Y);
    	    final float r = event.getAxisValue(MotionEvent.AXIS_Z);
    	    if(mThreadingRender)
				SG2DNative.windowJoystickEvent(cRenderWindow, devId, SG2DNative.WND_JOY_AXIES_MOVE, x, y, 0);
			else
				queueEvent(new Runnable() {
		             @Override
		             public void run() {
		                 SG2DNative.windowJoystickEvent(cRenderWindow, devId, SG2DNative.WND_JOY_AXIES_MOVE, x,y,0);
		             }});
    	    
    		return true;
    	}
    	
    	// From pointer sources only hover moves and vertical scroll are forwarded; any other
    	// action falls through to the superclass.
    	if((event.getSource() & InputDevice.SOURCE_CLASS_POINTER)==InputDevice.SOURCE_CLASS_POINTER)
    	{
    		switch(event.getAction())
    		{
    		case MotionEvent.ACTION_HOVER_MOVE:
    			{
    				final float x = event.getX();
        	    	final float y = event.getY();
        	    	if(mThreadingRender)
        	    		SG2DNative.windowPointer(cRenderWindow, SG2DNative.WND_POINT_MOVE, x, y, 0);
        			else
        				queueEvent(new Runnable() {
        		             @Override
        		             public void run() {
        		                SG2DNative.windowPointer(cRenderWindow, SG2DNative.WND_POINT_MOVE, x, y, 0);
        		             }
        				});
        	    	return true;
    			}
    		case MotionEvent.ACTION_SCROLL:
    			{
    				// Only the vertical scroll axis is sent, in the delta slot with zero
    				// coordinates.
    				final float delta = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
    				if(mThreadingRender)
    					SG2DNative.windowPointer(cRenderWindow, SG2DNative.WND_POINT_SCROLL, 0, 0, delta);
    				else
    					queueEvent(new Runnable() {
    		             @Override
    		             public void run() {
    		                SG2DNative.windowPointer(cRenderWindow, SG2DNative.WND_POINT_SCROLL, 0, 0, delta);
    		             }});
    				return true;
    			}
    			default:break;
    		}
    	}
    	return super.onGenericMotionEvent(event);
    }
    
    /**
     * Each of the three text callbacks follows the same dispatch: call native code at once in
     * threaded mode, otherwise queue it on the GL thread.
     */
    public void onInputText(final String text) 
    {
    	if(mThreadingRender)
    		SG2DNative.windowInputText(cRenderWindow, text);
    	else
    		queueEvent(new Runnable() {
	             @Override
	             public void run() {
	                 SG2DNative.windowInputText(cRenderWindow, text);
	             }});
    }
    
    /**
     * Tells native code the keyboard session ended; the overlay editor calls it from hide.
     */
    public void onInputFinish()
    {
    	if(mThreadingRender)
    		SG2DNative.windowCloseKeyBoard(cApplication, cRenderWindow);
    	else
    		queueEvent(new Runnable() {
	             @Override
	             public void run() {
	            	 SG2DNative.windowCloseKeyBoard(cApplication, cRenderWindow);
	             }});
    }
    
    /**
     * Called before the overlay editor opens, on every show request even when an editor already
     * exists.
     */
    public void onInitText()
    {
    	if(mThreadingRender)
    		SG2DNative.windowInitEditText(cApplication, cRenderWindow);
    	else
    		queueEvent(new Runnable() {
	             @Override
	             public void run() {
	            	 SG2DNative.windowInitEditText(cApplication, cRenderWindow);
	             }});
    }
    
    /**
     * Modifier bits are 1 for Ctrl, 2 for Shift and 4 for Alt, so Ctrl+Shift is sent as 3; actions
     * other than DOWN and UP are dropped.
     */
    public void onKeyEvent(KeyEvent event)
    {
    	final int action = event.getAction();
    	final int keyCode = event.getKeyCode() ;
		final int unicodeChar = event.getUnicodeChar();
    	int metaBits = event.getMetaState();
    	int modifier = 0;
    	if ( (metaBits&KeyEvent.META_CTRL_ON) != 0) modifier |= 1;
        if ( (metaBits&KeyEvent.META_SHIFT_ON) != 0) modifier |= 2;
        if ( (metaBits&KeyEvent.META_ALT_ON) != 0) modifier |= 4;

        final int metaState = modifier;
    	
		if(action == KeyEvent.ACTION_DOWN)
		{
			if(mThreadingRender)
				SG2DNative.windowKeyEvent(cRenderWindow, SG2DNative.WND_KEY_DOWN, keyCode, unicodeChar, metaState);
			else
				queueEvent(new Runnable() {
		             @Override
		             public void run() {
		            	 SG2DNative.windowKeyEvent(cRenderWindow, SG2DNative.WND_KEY_DOWN, keyCode, unicodeChar, metaState);
		             }});
		}
		else if(action == KeyEvent.ACTION_UP)
		{
			if(mThreadingRender)
				SG2DNative.windowKeyEvent(cRenderWindow, SG2DNative.WND_KEY_UP, keyCode, unicodeChar, metaState);
			else
				queueEvent(new Runnable() {
		             @Override
		             public void run() {
		            	 SG2DNative.windowKeyEvent(cRenderWindow, SG2DNative.WND_KEY_UP, keyCode, unicodeChar, metaState);
		             }});
		}
    }
    
    /**
     * Returns whether an overlay editor was open and has now been closed.
     */
    public boolean checkHideKeyBoard() 
    {
    	if(mInputViewCollector != null)
    	{
    		mInputViewCollector.hide();
    		mInputViewCollector = null;
    		return true;
    	}
    	
    	return false;
    }
    
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event)
    {
    	final int source = event.getSource();
    	
    	//The keyboard always report as InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_CLASS_BUTTONS(256+1)
    	if((source & InputDevice.SOURCE_KEYBOARD)== InputDevice.SOURCE_KEYBOARD )
    	{
    		switch(event.getAction())
    		{
    		case KeyEvent.ACTION_DOWN:
    		case KeyEvent.ACTION_UP:
    			onKeyEvent(event);
    			break;
    		case KeyEvent.ACTION_MULTIPLE:
    			break;
    		default:break;
    		}
    	}
    	
        // Checked separately from the keyboard test, so an event whose source has both bits is
        // forwarded as a key and as a joystick button.
        if ((source & InputDevice.SOURCE_GAMEPAD)==InputDevice.SOURCE_GAMEPAD)
    	{
	        final String devId;
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) devId = event.getDevice().getDescriptor();
	        else devId = String.valueOf(event.getDevice().getId());
	        final int keyCode = event.getKeyCode();
	        
	        switch(event.getAction())
			{
			// Gamepad DOWN and UP are consumed here and skip the superclass; other gamepad actions
			// fall through to it.
			case KeyEvent.ACTION_DOWN:
				if(mThreadingRender)
					SG2DNative.windowJoystickEvent(cRenderWindow, devId, SG2DNative.WND_JOY_BTN_DOWN, 0,0,keyCode);
				else
					queueEvent(new Runnable() {
			             @Override
			             public void run() {
			                 SG2DNative.windowJoystickEvent(cRenderWindow, devId, SG2DNative.WND_JOY_BTN_DOWN, 0,0,keyCode);
			             }
					});
				return true;
			case KeyEvent.ACTION_UP:
			{
				// With the overlay open, releasing Back closes it and is not forwarded as a button
				// event.
				if(GLESView.UseAndroidEdit && mInputViewCollector != null && keyCode == KeyEvent.KEYCODE_BACK)
				{
					mInputViewCollector.hide();
		    		mInputViewCollector = null;
		    		return true;
				}
					
				if(mThreadingRender)
					SG2DNative.windowJoystickEvent(cRenderWindow, devId, SG2DNative.WND_JOY_BTN_UP, 0,0,keyCode);
				else
					queueEvent(new Runnable() {
			             @Override
			             public void run() {
			            	 SG2DNative.windowJoystickEvent(cRenderWindow, devId, SG2DNative.WND_JOY_BTN_UP, 0,0,keyCode);
			             }
					});
				return true;
			}
			}
    	}
        
    	return super.dispatchKeyEvent(event);
    }

	/**
	 * The command runs immediately in threaded mode and is otherwise posted to mUIThreadHandler;
	 * it does nothing when the view cannot take focus.
	 */
	public void showKeyboard(final boolean show, final int x, final int y, final int width, final int height, final String text, final boolean adaptiveKeyboard, final int keyboardType, final int returnType)
	{
		final GLESView view = this;
		Runnable showCmd = new Runnable() {
            @Override
            public void run() {
            	if(view.requestFocus() == false)
            		return;
            	
        		// Stored before the IME is shown or restarted so onCreateInputConnection and the
        		// overlay read the new codes.
        		mKeyboardType = keyboardType;
        		mReturnType = returnType;
        		
        		if(GLESView.UseAndroidEdit)
        		{
        			if(show)
        			{
        				onInitText();
        				// An editor that is already open is kept, so a second show with different
        				// text leaves the first editor in place.
        				if(mInputViewCollector == null)
        				{
        					Activity activity = (Activity)mContext;
        					mInputViewCollector = new InputViewCollector(activity, view, text);
        					mInputViewCollector.show();
        				}
        			}
        			else
        			{
        				if(mInputViewCollector != null)
        				{
					    	mInputViewCollector.hide();
					    	mInputViewCollector = null;
        				}
        			}
        			
        			return;
        		}
            	
                InputMethodManager imm  = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(show)
				{						
					// Calling viewClicked first lets the IME treat the view as freshly tapped
					// before showSoftInput.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) imm.viewClicked(view);
					if(imm.showSoftInput(view, 0))
					{
					    // One adjuster is created and left polling; later calls only replace its
					    // input rectangle and mode.
					    if(mInputViewAdjuster == null)
					    {
					    	mInputViewAdjuster = new InputViewAdjuster(view);
					    	mInputViewAdjuster.start();
					    }
					    mInputViewAdjuster.setInputRect(x, y + mContentTopHeight, width, height, adaptiveKeyboard);
					    
					    // Restarting input makes the IME call onCreateInputConnection again,
					    // picking up the new input type and action.
					    imm.restartInput(view);
					}
					else
					{
						Log.w(TAG, "can not show keyBoard");
					}
            	}
            	else
            	{
            		// Hiding leaves the adjuster running, so a later tick restores the view
            		// position or reports the new keyboard height.
            		imm.hideSoftInputFromWindow(GLESView.this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            	}
            }
		};
		
		if(mThreadingRender)
		{
			showCmd.run();
		}
		else
		{
			mUIThreadHandler.post(showCmd);
		}
	}
		
	/**
	 * Built as a countdown of Integer.MAX_VALUE ms with 500 ms ticks, about 24.8 days, so it
	 * effectively polls twice a second until cancelled.
	 */
	private static class InputViewAdjuster extends CountDownTimer{
	    private GLESView mTargetView;
		private Rect mInputRect;
	    private Rect mViewVisibleRect;
	    private boolean mAdaptiveKeyboard;
	    private int mKeyboardHeight;
	    
		public InputViewAdjuster(GLESView targetView)
	    {
	    	super(Integer.MAX_VALUE, 500);
	    	mTargetView = targetView;
	    	mInputRect = new Rect();
	    	mViewVisibleRect = new Rect();
	    	mAdaptiveKeyboard = true;
	    	mKeyboardHeight = 0;
	    }
		
		/**
		 * Honeycomb and later read the view's y translation; older versions read the top margin,
		 * or 0 without margin params.
		 */
		private int getViewY()
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		        return (int) mTargetView.getY();
			
	        ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) mTargetView.getLayoutParams());
	        if(layoutParams != null)
	                return layoutParams.topMargin;
	        return 0;
		}
		
		private void setViewY(int y)
		{
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{
	        	mTargetView.setY(y);
	       	}
	       	else
	       	{
	       		ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) mTargetView.getLayoutParams());
	       		// The bottom margin is set to minus the top so the view moves by y without
	       		// changing height.
	       		layoutParams.setMargins(layoutParams.leftMargin, y, layoutParams.rightMargin, -y);
	       		mTargetView.setLayoutParams(layoutParams);
	       	}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			
			mTargetView.getWindowVisibleDisplayFrame(mViewVisibleRect);
			
			// Keyboard height is the view height minus the visible window frame height; it is 0
			// when nothing covers the view.
			final int newKeyboardHeight = mTargetView.getHeight() - mViewVisibleRect.height();
			
			if(mAdaptiveKeyboard)
			{
				mKeyboardHeight = newKeyboardHeight;
				
				// Adaptive mode shifts the view up by the overlap: visible bottom 1200 and input
				// bottom 1500 give newY -300, and once the keyboard closes newY returns to 0.
				int newY = 0;
				if(mViewVisibleRect.bottom < mInputRect.bottom)
				{
					newY = mViewVisibleRect.bottom - mInputRect.bottom;
				}
				if(newY != getViewY())
					setViewY(newY);
			}
			else if(newKeyboardHeight != mKeyboardHeight)
			{
				mKeyboardHeight = newKeyboardHeight;
		    	
				Runnable updateCmd = new Runnable() {
			            @Override
			            public void run() {
							// Reports a region at x 0 and y equal to the visible height, with the
							// visible width and the keyboard height.
							SG2DNative.windowKeyboardRegionChange(mTargetView.cRenderWindow, 0, mViewVisibleRect.bottom - mViewVisibleRect.top, mViewVisibleRect.width(), newKeyboardHeight);			            	
			            }
				};
				if(mTargetView.mThreadingRender)
				{
					updateCmd.run();
				}	
				else
				{
					mTargetView.queueEvent(updateCmd);
				}
			}
		}

		/**
		 * Resetting the stored height to 0 makes the next tick report the region again in
		 * non-adaptive mode whenever a keyboard is visible.
		 */
		public void setInputRect(final int x, final int y, final int width, final int height, boolean adaptiveKeyboard){
			mInputRect.set(x, y, x + width, y + height);
	    	mAdaptiveKeyboard = adaptiveKeyboard;
	    	mKeyboardHeight = 0;
		}

		@Override
		public void onFinish() {
			
		}
	}

	/**
	 * Full-screen overlay with a dim backdrop and a single-line EditText; the text is sent to the
	 * engine when the editor closes.
	 */
	private static class InputViewCollector
	{
		private Activity mActivity;
		private EditText mEditText;
		private TextView mBackGround;
		private String mText;
		private GLESView mGLESView;
		/**
		 * True means closed: show clears it and hide acts only while it is false, so extra hide
		 * calls do nothing.
		 */
		private boolean mCloseFlag;
		
		public InputViewCollector(Activity context, GLESView view, String text)
		{
			mActivity = context;
			mGLESView = view;
			// A null initial text becomes empty, so show never places text in the editor.
			if(text != null)
				mText = new String(text);
			else
				mText = new String();
			mCloseFlag = true;
		}
		
		/**
		 * Hides the IME, sends the text up to the first newline, removes both views, then ends the
		 * native keyboard session and re-enables touches.
		 */
		public void hide()
		{
			if(mCloseFlag == false) 
			{
				final InputMethodManager imm  = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow( mEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				String text = mEditText.getText().toString();
				
				//Cut the return character
				int i = text.indexOf('\n');
				if(i != -1)
					text = text.substring(0, i);
				
	    		if(text.length() > 0)
	    			mGLESView.onInputText(text);
	    		
	    		mEditText.clearFocus();
				mEditText.setText("");
				((ViewGroup) mEditText.getParent()).removeView(mEditText);
				((ViewGroup) mBackGround.getParent()).removeView(mBackGround);
				
				mGLESView.onInputFinish();
				mGLESView.mTouching = false;
	    		mCloseFlag = true;
			}
		}
		
		public void show()
		{
			// Flags are set at once on the caller's thread, while the views are built later on the
			// UI thread.
			mCloseFlag = false;
			mGLESView.mTouching = true;
			final InputViewCollector thiz = this;
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Returns early if the views exist, so a repeated show does not add a second
					// overlay.
					if(mBackGround != null || mEditText != null)
						return;
					//创建一个以屏幕大小的透明提示层上去
					mBackGround = new TextView(mActivity);
					
					WindowManager.LayoutParams params = new WindowManager.LayoutParams();
					params.x = 0;
					params.y = 0;
					params.width = WindowManager.LayoutParams.MATCH_PARENT;
					params.height = WindowManager.LayoutParams.MATCH_PARENT;
					mBackGround.setBackgroundColor(0xd0000000);
					mActivity.addContentView(mBackGround, params);

					//创建一个输入框用以输入
					mEditText = new EditText(mActivity);
					
					WindowManager.LayoutParams editParams = new WindowManager.LayoutParams();
					editParams.x = 0;
					editParams.y = 0;
					editParams.width = WindowManager.LayoutParams.MATCH_PARENT;
					// The editor spans the width and is 120 pixels tall.
					editParams.height = 120;
					mActivity.addContentView(mEditText, editParams);
					
					if(mText.length() > 0)
					{
						mEditText.setText(mText);
					}
					
					mEditText.setInputType(mGLESView.getCurrentInputType());
					mEditText.requestFocus();
					// The action is always DONE here, whatever mReturnType says.
					mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
					mEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							// Any of these actions closes the editor; other action ids are left to
							// the default handling.
							switch (actionId) {
							case EditorInfo.IME_ACTION_SEND:
							case EditorInfo.IME_ACTION_DONE:
							case EditorInfo.IME_ACTION_NEXT:
							case EditorInfo.IME_ACTION_SEARCH:
							case EditorInfo.IME_ACTION_GO:
							case EditorInfo.IME_ACTION_UNSPECIFIED:
							case EditorInfo.IME_ACTION_NONE:
								thiz.hide();
								return true;
							} // end of switch
							return false;
						}
					});

					mEditText.addTextChangedListener(new TextWatcher() {
						public void afterTextChanged(Editable s) {
							// A newline entered by any route also closes the editor, and hide then
							// drops it from the sent text.
							if (s.toString().endsWith("\n")) {
								thiz.hide();
							}
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
					});

					mEditText.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							// Enter closes the editor on both its down and up events; the second
							// hide is a no-op because the flag is already set.
							if (keyCode == KeyEvent.KEYCODE_ENTER) {
								thiz.hide();
								return true;
							}
							return false;
						}
					});
					
					final InputMethodManager imm  = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) imm.viewClicked(mEditText);
					if(imm.showSoftInput(mEditText, 0))
					{
						Log.w(TAG, "can show keyBoard");
					}
					else
					{
						Log.w(TAG, "can not show keyBoard");
					}
				}
		   });
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) 
	{
		// Unthreaded mode runs the whole application frame on the GL thread; threaded mode only
		// draws what the render worker produced.
		if(!mThreadingRender)
			SG2DNative.applicationRunFrame(cApplication, cRenderWindow);
		else
			SG2DNative.renderDrawFrame(cRenderWorker);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, final int wndWidth, final int wndHeight) 
	{
		final GLESView view = this;
		// The first call creates the native window and stores its handle; later calls only pass
		// the new size and density.
		Runnable rcmd = new Runnable() {
	         @Override
	         public void run() {
	  			if(cRenderWindow == 0)
	  			{
	  				cRenderWindow = SG2DNative.windowInitialize(view, cApplication, cRenderWorker, wndWidth, wndHeight, mScreenDensity);
	  			}
	  			else
	  			{
	  				SG2DNative.windowReisze(cRenderWindow, wndWidth, wndHeight, mScreenDensity);
	  			}
	        }
		};
	    // In threaded mode the command is posted to the handler's thread, so cRenderWindow is set
	    // after this callback returns; otherwise it runs on the GL thread.
	    if(mThreadingRender)
		{
	  		mUIThreadHandler.post(rcmd);
		}
		else
		{
			rcmd.run();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		// GLSurfaceView calls this whenever a new EGL surface and context are made, so the
		// previous worker handle is passed in and the returned one kept.
		cRenderWorker = SG2DNative.renderSurfaceCreated(cRenderWorker, mAntiAlias, mDepthStencilEnabled, mThreadingRender);
	}
}
