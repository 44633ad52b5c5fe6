/*
 * Shows one web story in a WebView inside a ConstraintLayout, sizing the WebView to a fixed
 * height-to-width ratio and steering playback by injecting JavaScript. prefetchStory loads the URL
 * and, on the first finished load, lays a full-size poster image with id temporary-poster over the
 * page. runStory then installs a WebViewWithCallback client holding the story, listener and
 * display settings, and runs a script that fades that poster and forces the page visible. Page
 * events come back through the JavascriptProvider overrides, which forward to the listener saved
 * by runStory; play, pause and mute dispatch actions into the page's story store.
 */
package com.telverio.androidsdk.ui.player.item

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP

import com.telverio.androidsdk.R
import com.telverio.androidsdk.config.PlayerVerticalAnchor
import com.telverio.androidsdk.data.model.StoryValue

import kotlin.math.ceil
import kotlin.math.floor

/**
 * The layout's attrs and defStyleAttr are also passed to the inner WebView. init hands this
 * instance to the JavascriptHandler exposed to the page, and the JavascriptProvider overrides at
 * the bottom handle the page events it delivers, such as page switches, link clicks and mute
 * clicks.
 */
class StoryPlayerItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), JavascriptProvider {

    companion object {
        /**
         * Target height divided by width for the WebView; setConstraint compares the available
         * height/width ratio against it and shrinks whichever side is too long.
         */
        const val VIEW_HEIGHT_RATIO = 1.7778
        
        /**
         * Shared by every instance in the process: the first instance built clears the WebView
         * cache, disk files included, and sets this to false, so later instances keep the cache
         * that LOAD_CACHE_ELSE_NETWORK reads from.
         */
        var needToRemoveCache = true
    }

    fun setIsHighPriority(value: Boolean) {
        webView.settings.setRenderPriority(if (value) WebSettings.RenderPriority.HIGH else WebSettings.RenderPriority.NORMAL)
    }

    /**
     * Corner radius in pixels for the WebView; each assignment replaces the WebView background
     * with a transparent rounded drawable and clips to it, so 0 gives square corners.
     */
    var playerCornerRadius: Float = 0f
    set(value) {
        field = value
        invalidate()
        setCornerRadius(value)
    }
    /**
     * Pixel margin on each side of the WebView; each assignment recomputes the WebView size,
     * because the margins reduce the width that the ratio is computed from.
     */
    var horizontalMargins: Int = 0
        set(value) {
            field = value
            invalidate()
            setConstraint()
        }

    /**
     * Set by play, cleared by pause, and set by prefetchStory only for the prerender mode.
     */
    private var playing = false
    /**
     * Tracks whether block() has paused the WebView, so repeated block(true) or block(false) calls
     * don't pause or resume it twice.
     */
    private var blocked = false
    /**
     * listener and story stay null until runStory; the page callbacks below do nothing while they
     * are null.
     */
    private var listener: StoryPlayerItemListener? = null
    private var story: StoryValue? = null
    /**
     * Set by switchPage and cleared at the start of noNextPage; noNextPage reads it 100 ms later
     * to choose between the start and end callbacks.
     */
    private var switchPageEventCalled = false
    /**
     * Guards the prefetch script so it runs on the first completed load only; nothing resets it,
     * so a second prefetchStory on the same item loads the URL without injecting the poster
     * script.
     */
    private var firstLoad: Boolean = true

    /**
     * Built with the layout's own attrs and defStyleAttr; the generated id is required because
     * every ConstraintSet call below addresses the WebView by id, and the transparent background
     * lets the rounded drawable and the parent show through.
     */
    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    private val webView = WebView(context, attrs, defStyleAttr).also{webView ->
        webView.id = generateViewId()
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.webChromeClient = WebChromeClientCustomPoster()
    }

    /**
     * Called when the closing button is clicked; the click listener reads this property at click
     * time, so assigning it after the button is added still takes effect.
     */
    var onDismissCallback: () ->Unit = {}

    /**
     * Gets its own generated id for the same ConstraintSet reason as the WebView; it joins the
     * layout only in addClosingButton.
     */
    private val closingButton = ImageView(context).also { closeBtn ->
        closeBtn.id = generateViewId()
    }

    /**
     * Assigning reconnects the WebView's vertical edges through addVerticalAnchor; the initial
     * value is written straight to the backing field without running the setter, so no vertical
     * constraint exists until the first assignment.
     */
    var playerVerticalAnchor = PlayerVerticalAnchor.BOTTOM
        set(value) {
            field = value
            invalidate()
            addVerticalAnchor()
        }

    /**
     * Setting true adds the button image, places it at the WebView's top-start corner and wires
     * the dismiss callback; the initial true doesn't run the setter, so the button only appears
     * after an explicit assignment.
     */
    var playerClosingButton = true
        set(value) {
            field = value
            invalidate()
            if (playerClosingButton)
                addClosingButton()
        }

    /**
     * Read once in runStory and handed to WebViewWithCallback; changing it afterwards doesn't
     * reach the running client, so use mute() for a story already running.
     */
    var muteStory: Boolean = false

    /**
     * These four progress-bar settings go to WebViewWithCallback in runStory and are read again by
     * createProgressBarColorScript when the story reports it is loaded; colors that parseColor
     * rejects and a thickness or radius of 0 or null add no CSS rule.
     */
    var playerProgressBarDefaultColor: String? = ""

    var playerProgressBarFillColor: String? = ""

    var playerProgressBarThickness: Int? = 0

    var playerProgressBarRadius: Int? = 0

    init {
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // The page reaches this view through the object registered under the name
        // JavaScriptHandler, so page scripts must use exactly that name.
        webView.addJavascriptInterface(JavascriptHandler(this@StoryPlayerItem), "JavaScriptHandler")
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.isClickable = true
        webView.keepScreenOn = true
        webView.isHorizontalScrollBarEnabled = false
        // JavaScript and DOM storage are needed because every control path here, from play to
        // progress-bar styling, runs as injected script.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Serves cached resources whenever present, even stale ones, and goes to the network only
        // on a miss; this pairs with the single cache clear per process below.
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // Lets the story's media start without a tap on the page, which play() and the launch
        // scripts depend on.
        webView.settings.mediaPlaybackRequiresUserGesture = false
        // Consumes every long press so the WebView shows no selection or context menu.
        webView.setOnLongClickListener { true }
        webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Runs only for the first item created in the process; see needToRemoveCache.
        if (needToRemoveCache) {
            webView.clearCache(true)
            needToRemoveCache = false
        }
        addView(webView)
    }


    /**
     * Destroys the WebView once the item leaves the window; after that the item can't load or play
     * again, so a detached item must be replaced rather than reattached.
     */
    override fun onDetachedFromWindow() {
        webView.destroy()
        super.onDetachedFromWindow()
    }

    /**
     * Recomputes the WebView size on rotation or resize, because setConstraint reads the current
     * display metrics.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setConstraint()
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns its pixel size, or 0
     * when the platform has no such resource.
     */
    private fun getStatusBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Pins the WebView's start and end to the parent with horizontalMargins and gives it a fixed
     * pixel size at VIEW_HEIGHT_RATIO, fitted inside the screen minus the status bar.
     */
    private fun setConstraint() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(this)
        constraintSet.connect(webView.id, START, PARENT_ID, START, horizontalMargins)
        constraintSet.connect(webView.id, END, PARENT_ID, END, horizontalMargins)
        // Uses the whole display size, not this view's measured size, so the result is the same
        // wherever the item is placed.
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        val totalHorizontalMargins = horizontalMargins * 2
        val statusBarHeight = getStatusBarHeight()

        // The margins are ignored when together they reach the screen width: 600 px per side on a
        // 1080 px screen gives 1200 ≥ 1080, so the full 1080 is used, while 32 px per side gives
        // 1016.
        val finalScreenWidth =  screenWidth-(if (totalHorizontalMargins >= screenWidth) 0 else totalHorizontalMargins)
        val finalScreenHeight = screenHeight - statusBarHeight
        val viewHeightRatio = finalScreenHeight.toDouble() / finalScreenWidth

        // shrink one side so the player keeps the story aspect ratio
        var height = finalScreenHeight
        var width = finalScreenWidth
        // Example: a 1080x2400 screen with a 63 px status bar and no margins gives 1080x2337 and a
        // ratio of 2.164, above 1.7778, so height becomes ceil(1080 × 1.7778) = ceil(1920.02) =
        // 1921 and width stays 1080. A 2560x1600 screen with a 48 px bar gives 1552/2560 ≈ 0.606,
        // so width becomes floor(1552 / 1.7778) = 872. An exact match leaves both sides unchanged.
        when {
            viewHeightRatio > VIEW_HEIGHT_RATIO -> height = ceil(finalScreenWidth * VIEW_HEIGHT_RATIO).toInt()
            viewHeightRatio < VIEW_HEIGHT_RATIO -> width = floor(finalScreenHeight/VIEW_HEIGHT_RATIO).toInt()
        }

        // Fixed pixel sizes take over from the WebView's MATCH_PARENT layout params once this set
        // is applied.
        constraintSet.constrainHeight(webView.id, height)
        constraintSet.constrainWidth(webView.id, width)

        // The clone kept earlier connections such as the vertical anchor and the closing button,
        // so applying it changes only the edges and sizes set here.
        constraintSet.applyTo(this)
    }

    private fun addVerticalAnchor() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(this)
        val margin = 0
        // Only vertical edges are connected here; the horizontal ones come from setConstraint.
        // TOP_SAFE_AREA_BRIDGE offsets the top by the status bar height, CENTER ties both edges
        // with zero margin so the fixed-height WebView sits centered, and every other value,
        // BOTTOM included, ties the bottom edge.
        when (playerVerticalAnchor) {
            PlayerVerticalAnchor.TOP -> constraintSet.connect(webView.id, TOP, PARENT_ID, TOP, margin)
            PlayerVerticalAnchor.TOP_SAFE_AREA_BRIDGE-> constraintSet.connect(webView.id, TOP, PARENT_ID, TOP, getStatusBarHeight())
            PlayerVerticalAnchor.CENTER-> {
                constraintSet.connect(webView.id, TOP, PARENT_ID, TOP, 0)
                constraintSet.connect(webView.id, BOTTOM, PARENT_ID, BOTTOM, 0)
            }
            else -> constraintSet.connect(webView.id, BOTTOM, PARENT_ID, BOTTOM, margin)
        }
        constraintSet.applyTo(this)
    }

    private fun addClosingButton() {
        closingButton.setImageResource(R.drawable.ic_join_cross)
        // The button is added before cloning, because a ConstraintSet cloned earlier would hold no
        // entry for the button's id.
        addView(closingButton)
        val constraintSet = ConstraintSet()
        constraintSet.clone(this)
        // Offsets are raw pixels, 48 down from the WebView's top and 32 in from its start, so the
        // on-screen distance shrinks on denser screens.
        constraintSet.connect(closingButton.id, TOP, webView.id, TOP, 48)
        constraintSet.connect(closingButton.id, START, webView.id, START, 32)
        constraintSet.applyTo(this)
        closingButton.setOnClickListener { onDismissCallback() }
    }

    /**
     * Clipping follows the background's outline, so the rounded drawable must stay the WebView
     * background; setting another background later changes or removes the rounding.
     */
    private fun setCornerRadius(r: Float) {
        with(webView) {
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.TRANSPARENT)
                cornerRadius = r
            }
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
        }
    }

    /**
     * Pauses or resumes the WebView only when the state changes; this is separate from pause() and
     * play(), which only message the page and never touch blocked.
     */
    fun block(block: Boolean) {
        if (block && !blocked) {
            blocked = true
            webView.onPause()
        }
        else if (!block && blocked) {
            blocked = false
            webView.onResume()
        }
    }
    
    /**
     * Saves story and listener for the page callbacks before anything else, so events raised by
     * the new client or script already find them.
     */
    fun runStory(story: StoryValue, listener: StoryPlayerItemListener) {
        this.listener = listener
        this.story = story
        // Replaces the client that prefetchStory installed; muteStory and the progress-bar values
        // are copied into the new client at this moment.
        webView.webViewClient = WebViewWithCallback(webView, story, listener, muteStory, playerProgressBarDefaultColor, playerProgressBarFillColor, playerProgressBarThickness, playerProgressBarRadius)

        // Runs on the page already loaded: it blocks visibilitychange in the capture phase so the
        // page doesn't react to the WebView being hidden, then retries its body every 200 ms, up
        // to 50 more times, while it throws. The body fades the temporary-poster image over 450 ms
        // and removes it, forces the AMP document visible, retries dispatching action 21 with
        // false every 100 ms until the story store and system layer exist, hides the sound display
        // in that layer's shadow root, and fades the poster again once the active page's videos
        // are ready; the script result is only printed to standard output.
        webView.evaluateJavascript("""
    function preventEvent(event) {
        event.stopImmediatePropagation();
        event.stopPropagation();
        event.preventDefault();
    }
    window.addEventListener("visibilitychange", preventEvent, true);
    document.addEventListener("visibilitychange", preventEvent, true);
    var tryToLaunchFromLoadStory = (count = 0) => {
    try {   
        var removeFadeOut = (el, speed) => {
            if(!el) { 
                console.log('el - loadStory() - no el');
                return;
            }
            var seconds = speed / 1000;
            el.style.transition = 'opacity ' + seconds + 's ease-in';
            el.style.opacity = 0;
            return setTimeout(function() {
                console.log('el - loadStory()', el);
                var trueElem = document.getElementById('temporary-poster')
                if (trueElem && trueElem.parentNode) trueElem.parentNode.removeChild(trueElem);
            }, speed);
        };

        removeFadeOut(document.getElementById('temporary-poster'), 450);        
        window.__AMP_TOP.AMP.ampdoc.overrideVisibilityState('visible');
        
        const removeMute = () => {
            try {
                window.__AMP_TOP.__AMP_SERVICES['story-store'].obj.dispatch(21, false);
                const shadowRoot = document.getElementsByClassName('i-amphtml-system-layer-host')[0].shadowRoot;
                let styleTag = document.createElement('style');
                styleTag.innerHTML = ' .i-amphtml-story-sound-display { display: none !important; } ';
                shadowRoot.appendChild(styleTag);
            } catch (e) {
                console.log('fail remove mute', e);
                setTimeout(() => {
                    removeMute();
                }, 100);
            }
        };
        removeMute();



        const safelyGetActivePage = async () => {
            return new Promise((resolve, reject) => {
                const resolvedRef = {
                    current: false
                };
                const intervalRef = setInterval(() => {
                    const activePage = document.querySelector('amp-story-page[active]');
                    if (activePage) {
                        resolvedRef.current = true;
                        clearInterval(intervalRef);
                        resolve(activePage);
                    }
                }, 100);
                setTimeout(() => {
                    if (!resolvedRef.current) {
                        clearInterval(intervalRef);
                        reject("Couldn't find active page");
                    }
                }, 30000);
            });
        };

        getActivePageVideos = async () => [...(await safelyGetActivePage()).querySelectorAll('amp-video')];
        getVideoFromAmpVideo = (ampVideo) => ampVideo.querySelector('video');

        safelyGetVideoFromAmpVideo = async (ampVideo) => {
            return new Promise((resolve, reject) => {
                const resolvedRef = {
                    current: false
                };
                const intervalRef = setInterval(() => {
                    const video = getVideoFromAmpVideo(ampVideo);
                    if (video) {
                        resolvedRef.current = true;
                        clearInterval(intervalRef);
                        resolve(video);
                    }
                }, 100);
                setTimeout(() => {
                    if (!resolvedRef.current) {
                        clearInterval(intervalRef);
                        reject("Couldn't find video");
                    }
                }, 30000);
            });
        };

        const getEveryVideoFromAmp = async (ampVideos) => {
            const promises = ampVideos.map((ampVideo) => safelyGetVideoFromAmpVideo(ampVideo));
            return Promise.all(promises);
        };

        getVideosReadyPromise = () => {
            return new Promise(async (resolve) => {
                const activePagesVideos = await getActivePageVideos();
                const videos = await getEveryVideoFromAmp(activePagesVideos);
                const stillWaitingVideos = videos.filter((video) => video.readyState > 1);
                const promises = stillWaitingVideos.map((video, index) => {
                    return new Promise((resolve) => {
                        video.addEventListener('canplay', () => {
                            resolve();
                        });
                    });
                });
                Promise.all(promises).then(() => {
                    resolve();
                });
            });
        };

        getVideosReadyPromise().then(() => {
            /* PAUL FAIT DES TRUCS ICI */
            console.log('remove from video rdy 2');
            removeFadeOut(document.getElementById('temporary-poster'), 450);
            console.log('promise ready');
        });
    } catch (err) {
        if (count < 50) {
            setTimeout(() => tryToLaunchFromLoadStory(count + 1), 200);
        }
    };
}
tryToLaunchFromLoadStory();          """.trimIndent()) { value -> print(value) }

    }

    /**
     * Installs a one-time client that injects the poster script after the first complete load,
     * then loads url with the requested visibilityState added to its fragment; visibleMode is
     * passed through unchecked.
     */
    fun prefetchStory(url: String, firstFramePoster: String, visibleMode: String) {
        // escape the poster path so it stays inside the JS template literal
        val escapedPoster = firstFramePoster.replace("\\", "\\\\").replace("`", "\\`").replace("\$", "\\\$")
        // Replaces any previous client, including a WebViewWithCallback from an earlier runStory,
        // so that client's callbacks stop for this load.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, pageUrl: String) {
                super.onPageFinished(view, pageUrl)
                // Both checks must hold: a finished callback while progress is below 100 is
                // ignored, and firstLoad allows one injection per item.
                if (webView.progress == 100 && firstLoad) {
                    firstLoad = false

                    // Adds an absolutely positioned full-size img with id temporary-poster and a
                    // very high z-index, its source built from the escaped poster path appended to
                    // a fixed image-service prefix; the runStory and onStoryReadyAndLoaded scripts
                    // find it by that id. It also installs the same visibilitychange block and
                    // mute-action retry as runStory and defines global polling helpers: the active
                    // amp-story-page and each amp-video's inner video are polled every 100 ms and
                    // rejected after 30 s, and getVideosReadyPromise resolves once every video
                    // with readyState below 2 has fired canplay.
                    webView.evaluateJavascript("""
                            
                    function preventEvent(event) {
                        event.stopImmediatePropagation();
                        event.stopPropagation();
                        event.preventDefault();
                    }
                    window.addEventListener("visibilitychange", preventEvent, true);
                    document.addEventListener("visibilitychange", preventEvent, true);
                    if (!addPosterImage) {
                        var addPosterImage = () => {
                            const queryString = window.location.search;
                            const urlParams = new URLSearchParams(queryString);
                            //const posterPath = urlParams.get('posterPath')
                            const posterPath = `$escapedPoster`;
                            let img = document.createElement('img');
                    
                            //window.webkit.messageHandlers.onMessageDebugging.postMessage('DEBUG + posterPath');
                    
                            img.src =
                                'https://images.media-host.example/cdn-cgi/image/quality=50,format=auto,fit=cover,height=667,dpr=1/' +
                                posterPath;
                    
                            img.style.zIndex = '999999';
                            img.style.width = '100%';
                            img.style.height = '100%';
                            img.style.position = 'absolute';
                            img.id = 'temporary-poster';
                    
                            document.querySelector('body').appendChild(img);
                        };
                    }
                    console.log('add poster image');
                    addPosterImage();
                    
                    const removeMute = () => {
                        try {
                            window.__AMP_TOP.__AMP_SERVICES['story-store'].obj.dispatch(21, false);
                            const shadowRoot = document.getElementsByClassName('i-amphtml-system-layer-host')[0].shadowRoot;
                            let styleTag = document.createElement('style');
                            styleTag.innerHTML = ' .i-amphtml-story-sound-display { display: none !important; } ';
                            shadowRoot.appendChild(styleTag);
                        } catch (e) {
                            console.log('fail remove mute', e);
                            setTimeout(() => {
                                removeMute();
                            }, 100);
                        }
                    };
                    removeMute();


                                        
                    const safelyGetActivePage = async () => {
                        return new Promise((resolve, reject) => {
                            const resolvedRef = { current: false };
                            const intervalRef = setInterval(() => {
                                const activePage = document.querySelector('amp-story-page[active]');
                                if (activePage) {
                                    resolvedRef.current = true;
                                    clearInterval(intervalRef);
                                    resolve(activePage);
                                }
                            }, 100);
                            setTimeout(() => {
                                if (!resolvedRef.current) {
                                    clearInterval(intervalRef);
                                    reject("Couldn't find active page");
                                }
                            }, 30000);
                        });
                    };
                    
                    getActivePageVideos = async () => [...(await safelyGetActivePage()).querySelectorAll('amp-video')];
                    getVideoFromAmpVideo = (ampVideo) => ampVideo.querySelector('video');
                    
                    safelyGetVideoFromAmpVideo = async (ampVideo) => {
                        return new Promise((resolve, reject) => {
                            const resolvedRef = { current: false };
                            const intervalRef = setInterval(() => {
                                const video = getVideoFromAmpVideo(ampVideo);
                                if (video) {
                                    resolvedRef.current = true;
                                    clearInterval(intervalRef);
                                    resolve(video);
                                }
                            }, 100);
                            setTimeout(() => {
                                if (!resolvedRef.current) {
                                    clearInterval(intervalRef);
                                    reject("Couldn't find video");
                                }
                            }, 30000);
                        });
                    };
                    
                    const getEveryVideoFromAmp = async (ampVideos) => {
                        const promises = ampVideos.map((ampVideo) => safelyGetVideoFromAmpVideo(ampVideo));
                        return Promise.all(promises);
                    };
                    
                    getVideosReadyPromise = () => {
                        return new Promise(async (resolve) => {
                            const activePagesVideos = await getActivePageVideos();
                            const videos = await getEveryVideoFromAmp(activePagesVideos);
                            const stillWaitingVideos = videos.filter((video) => video.readyState < 2);
                            const promises = stillWaitingVideos.map((video, index) => {
                                return new Promise((resolve) => {
                                    video.addEventListener('canplay', () => {
                                        resolve();
                                    });
                                });
                            });
                            Promise.all(promises).then(() => {
                                resolve();
                            });
                        });
                    };
                    
                    getVideosReadyPromise().then(() => {
                        /* PAUL FAIT DES TRUCS ICI */
                        console.log('promise ready');
                    });
                    
                    addSourceToVideo = (element, src, type) => {
                        var source = document.createElement('source');
                    
                        source.src = src;
                        source.type = type;
                    
                        element.appendChild(source);
                    };
                    
                    prefetchActivePageVideos = async () => {
                        try {
                            const activePagesVideos = await getActivePageVideos();
                            activePagesVideos.forEach(async (ampVideo) => {
                                const video = await safelyGetVideoFromAmpVideo(ampVideo);
                                video.muted = true;
                                video.preload = 'auto';
                                const sources = ampVideo.querySelectorAll('source');
                                const domSourcesCopy = [...sources].map((source) => {
                                    return source.cloneNode(true);
                                });
                                video.append(...domSourcesCopy);
                                video.play();
                                setTimeout(() => video.pause(), 10);

                                setInterval(async () => {
                                    // pretty show buffer
                                    const video = await safelyGetVideoFromAmpVideo(ampVideo);
                                    var videoBuffer = video.buffered;

                                    // Afficher les plages de temps du buffer
                                    for (var i = 0; i < videoBuffer.length; i++) {
                                      var start = videoBuffer.start(i);
                                      var end = videoBuffer.end(i);
                                      console.log('Plage de temps du buffer ' + i + ': ' + start + ' - ' + end);
                                    }
                                }, 1000);
                            });
                        } catch (e) {
                            console.log('error', e);
                        }
                    };

//                    window.__AMP_TOP.__AMP_SERVICES['story-store'].obj.dispatch(32,!window.joinIsPlaying);
//                    window.__AMP_TOP.__AMP_SERVICES['story-store'].obj.dispatch(34,true);
                    
//                    prefetchActivePageVideos()
//                        .then(() => {
//                            console.log('prefetchActivePageVideos ended');
//                        })
//                        .catch((e) => {
//                            console.log('error', e);
//                        });

                    """, null)
                }
            }
        }
        // Adds the parameter to an existing fragment instead of starting a second one: "story"
        // becomes "story#visibilityState=prerender" and "story#p=2" becomes
        // "story#p=2&visibilityState=prerender".
        val symbol = if (url.contains("#")) "&" else "#"
        webView.loadUrl("${url}${symbol}visibilityState=$visibleMode")

        // Only the prerender mode marks the item as playing; any other mode leaves the flag as it
        // was.
        if (visibleMode == "prerender")
            playing = true

    }

    /**
     * Sets window.joinIsPlaying and dispatches actions 32 and 34 into the page's story store. The
     * script assumes the AMP runtime already exists; if it doesn't, the script fails inside the
     * page while the Kotlin playing flag still changes.
     */
    fun play() {
        webView.evaluateJavascript("""
            window.joinIsPlaying = true;
            window.__AMP_TOP.__AMP_SERVICES['story-store'].obj.dispatch(32,false);
            window.__AMP_TOP.__AMP_SERVICES['story-store'].obj.dispatch(34,true);
        """.trimIndent()) { value -> print(value) }
        playing = true
    }

    /**
     * Sends the opposite flag for action 32 and the same one for 34 as play, and clears
     * joinIsPlaying; the untrimmed script text doesn't affect how it runs.
     */
    fun pause() {
        webView.evaluateJavascript("""
            window.joinIsPlaying = false;
            window.__AMP_TOP.__AMP_SERVICES['story-store'].obj.dispatch(32,true);
            window.__AMP_TOP.__AMP_SERVICES['story-store'].obj.dispatch(34,true);
        """) { value -> print(value) }
        playing = false
    }

    /**
     * Sends the flag as given to story-store action 21, the same action the launch scripts send
     * false to; it returns at once and doesn't update muteStory.
     */
    fun mute(mute: Boolean) {
        webView.evaluateJavascript("window.__AMP_TOP.__AMP_SERVICES['story-store'].obj.dispatch(21,${mute})", null)
    }

    /**
     * post moves the listener call onto the UI thread, because JavaScript interface callbacks
     * arrive on a thread other than the main one.
     */
    override fun noPreviousPage() {
        post {
            story?.let { nonNullStory ->
                listener?.onStoryStartReached(nonNullStory)
            }
        }
    }

    /**
     * Waits 100 ms on the main looper, then posts to this view; if switchPage() ran during that
     * wait the listener gets onStoryStartReached, otherwise onStoryEndReached. Example: noNextPage
     * followed by switchPage 40 ms later reports start, while noNextPage alone reports end. A
     * second noNextPage inside the wait clears the flag again.
     */
    override fun noNextPage() {
        switchPageEventCalled = false
        Handler(Looper.getMainLooper()).postDelayed({
            post {
                if (switchPageEventCalled) {
                    story?.let { nonNullStory ->
                        listener?.onStoryStartReached(nonNullStory)
                    }
                } else {
                    story?.let { nonNullStory ->
                        listener?.onStoryEndReached(nonNullStory)
                    }
                }
            }
        }, 100)
    }
    /**
     * Only sets the flag that a pending noNextPage check reads; with no check pending it has no
     * effect, because the next noNextPage clears it first.
     */
    override fun switchPage() {
        switchPageEventCalled = true
    }

    /**
     * Forwarded directly without post, so the listener runs on whichever thread delivered the page
     * callback.
     */
    override fun onLinkClick(link: String) {
        listener?.onStoryLinkClick(link)
    }

    /**
     * Passes the page's debug text through unchanged, on the calling thread like onLinkClick.
     */
    override fun onMessageDebugging(message: String) {
        listener?.onStoryDebuggingMessage(message)
    }

    /**
     * Builds the source of a JavaScript function f that appends a style tag with progress-bar CSS
     * to the shadow root of .i-amphtml-system-layer-host. A color counts only when
     * Color.parseColor accepts it without throwing. Example: thickness 4, radius 0, default
     * "#FF0000" and fill "x" give one height: 4px rule and one background-color: #FF0000 rule.
     */
    private fun createProgressBarColorScript():String? {
        var validcolorbackgroundcolor = true
        try {
            Color.parseColor(playerProgressBarDefaultColor)
        } catch (ex: Exception) {
            validcolorbackgroundcolor = false
        }
        var validcolorforegroundcolor = true
        try {
            Color.parseColor(playerProgressBarFillColor)
        } catch (ex: Exception) {
            validcolorforegroundcolor = false
        }
        // Returns null only when both colors are rejected and both numbers are null; with both
        // colors rejected and thickness and radius of 0, the function is still built around an
        // empty style.
        if (!validcolorbackgroundcolor && !validcolorforegroundcolor && playerProgressBarThickness == null && playerProgressBarRadius == null)
            return null
        var returnval = "function f() {\nlet style = `\n"

        // Zero counts the same as null, so only a nonzero thickness writes a rule; the radius
        // below follows the same rule.
        if (playerProgressBarThickness != null) {
            val thickness =  if (playerProgressBarThickness == 0) null else playerProgressBarThickness
            if (thickness != null) {
                returnval += ".i-amphtml-story-progress-bar {\n" +
                        "    height: ${thickness}px!important;\n" +
                        "}\n"
            }
        }

        if (playerProgressBarRadius != null) {
            val radius =  if (playerProgressBarRadius == 0) null else playerProgressBarRadius
            if (radius != null) {
                returnval += ".i-amphtml-story-page-progress-bar {\n" +
                        " border-radius: ${radius}px !important;\n" +
                        "}\n"
            }
        }

        // The color text goes into the CSS exactly as given, so a value parseColor accepts, such
        // as a named color or #RRGGBB, passes straight into the rule.
        if (validcolorbackgroundcolor) {
            returnval = "$returnval.i-amphtml-story-page-progress-bar {\n" +
                    "    background-color: $playerProgressBarDefaultColor !important;\n" +
                    "}\n"
        }

        if (validcolorforegroundcolor) {
            returnval = "$returnval.i-amphtml-story-page-progress-value {\n" +
                    "    background-color: $playerProgressBarFillColor !important;\n" +
                    "}\n"
        }

        // Closes the template literal and the function body without calling f;
        // onStoryReadyAndLoaded wraps the text in parentheses and calls it.
        returnval += "`;\n" +
                "\n" +
                "let styleTag = document.createElement('style');\n" +
                "styleTag.innerHTML = style;\n" +
                "document.querySelector('.i-amphtml-system-layer-host').shadowRoot.appendChild(styleTag);\n" +
                "}"
        return returnval
    }

    /**
     * Does nothing until runStory has set story. Otherwise, 100 ms later on the main looper, it
     * injects the progress-bar style, tells the listener the item is loaded, and runs a launch
     * script. That script retries every 200 ms, up to 50 more times, while its body throws; the
     * body forces the AMP document visible, redefines the polling helpers, and fades out and
     * removes the temporary-poster image only after every active-page video with readyState below
     * 2 has fired canplay.
     */
    override fun onStoryReadyAndLoaded() {
        if (story != null) {
            Handler(Looper.getMainLooper()).postDelayed({
                val progressBarColor = createProgressBarColorScript()
                if (progressBarColor != null) {
                    webView.evaluateJavascript("javascript:(${progressBarColor} )()", null)
                }
                // Reported after the style script is queued but before the launch script, so the
                // poster may still be showing when the listener hears of the load.
                listener?.onStoryItemLoaded(story!!)

                webView.evaluateJavascript("""
    var tryToLaunch = (count = 0) => {
    try {                   
        var removeFadeOut = (el, speed) => {
            if(!el) { 
                console.log('el - loadStory() - no el');
                return;
            }
            var seconds = speed / 1000;
            el.style.transition = 'opacity ' + seconds + 's ease-in';
            el.style.opacity = 0;
            return setTimeout(function () {
                 console.log('el - loadStory()', el);
                 var trueElem = document.getElementById('temporary-poster')                                        
                 if(trueElem && trueElem.parentNode) trueElem.parentNode.removeChild(trueElem);              
            }, speed);
    };

   // removeFadeOut(document.getElementById('temporary-poster'), 450);
        
     
        window.__AMP_TOP.AMP.ampdoc.overrideVisibilityState('visible');
/*
        setTimeout(() => {
        console.log('remove from timeout');
            removeFadeOut(document.getElementById('temporary-poster'), 450);
        }, 400);
        */
        const safelyGetActivePage = async () => {
        return new Promise((resolve, reject) => {
            const resolvedRef = { current: false };
            const intervalRef = setInterval(() => {
                const activePage = document.querySelector('amp-story-page[active]');
                if (activePage) {
                    resolvedRef.current = true;
                    clearInterval(intervalRef);
                    resolve(activePage);
                }
            }, 100);
            setTimeout(() => {
                if (!resolvedRef.current) {
                    clearInterval(intervalRef);
                    reject("Couldn't find active page");
                }
            }, 30000);
        });
    };
    
    getActivePageVideos = async () => [...(await safelyGetActivePage()).querySelectorAll('amp-video')];
    getVideoFromAmpVideo = (ampVideo) => ampVideo.querySelector('video');
    
    safelyGetVideoFromAmpVideo = async (ampVideo) => {
        return new Promise((resolve, reject) => {
            const resolvedRef = { current: false };
            const intervalRef = setInterval(() => {
                const video = getVideoFromAmpVideo(ampVideo);
                if (video) {
                    resolvedRef.current = true;
                    clearInterval(intervalRef);
                    resolve(video);
                }
            }, 100);
            setTimeout(() => {
                if (!resolvedRef.current) {
                    clearInterval(intervalRef);
                    reject("Couldn't find video");
                }
            }, 30000);
        });
    };
    
    const getEveryVideoFromAmp = async (ampVideos) => {
        const promises = ampVideos.map((ampVideo) => safelyGetVideoFromAmpVideo(ampVideo));
        return Promise.all(promises);
    };
    
    getVideosReadyPromise = () => {
        return new Promise(async (resolve) => {
            const activePagesVideos = await getActivePageVideos();
            const videos = await getEveryVideoFromAmp(activePagesVideos);
            const stillWaitingVideos = videos.filter((video) => video.readyState < 2);
            const promises = stillWaitingVideos.map((video, index) => {
                return new Promise((resolve) => {
                    video.addEventListener('canplay', () => {
                        resolve();
                    });
                });
            });
            Promise.all(promises).then(() => {
                resolve();
            });
        });
    };
    
    getVideosReadyPromise().then(() => {
        /* PAUL FAIT DES TRUCS ICI */
        console.log('remove from video rdy');
        removeFadeOut(document.getElementById('temporary-poster'), 450);
        console.log('promise ready');
    });
    } catch (err) {
        if (count < 50) {
            setTimeout(() => tryToLaunch(count + 1), 200);
        }
    }
};
tryToLaunch();      """.trimIndent(), null)
            }, 100)
        }
    }

    /**
     * The page reports mute and unmute clicks through these two overrides, which only forward the
     * new state to the listener; neither changes muteStory nor calls mute().
     */
    override fun onUnmuteClick() {
        listener?.onStoryMute(false)
    }

    override fun onMuteClick() {
        listener?.onStoryMute(true)
    }
}
