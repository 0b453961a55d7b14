/*
 * Shows a read-only preview of a URI served by this app's own ".files" authority, picking a
 * renderer from the extension of the "name" extra: one PDF page at a time, a downsampled image,
 * audio playback, or the first 256 KB of text. Decoding and rendering run on a background worker,
 * and results come back to the main thread through a Handler. Each load takes a new generation
 * number, so show displays only the newest result and recycles any older or late bitmap. The
 * activity closes unless the "owner" extra matches the current account identity, checked on create
 * and again on every resume.
 */
package com.lanraro.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.io.use
import kotlin.math.max
import kotlin.math.min
import java.util.concurrent.Executors

class FilePreviewActivity : Activity() {
    /**
     * A single thread makes queued page renders and decodes run one after another, never at the
     * same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var root: LinearLayout
    private lateinit var status: TextView
    private lateinit var image: ImageView
    // Bumped for every load; results carrying an older value are discarded.
    private var generation = 0
    /**
     * The bitmap now on screen belongs to this field and is recycled when it is replaced or the
     * activity is destroyed.
     */
    private var bitmap: Bitmap? = null
    private var player: MediaPlayer? = null

    /**
     * The non-null assertion holds because onCreate has already finished the activity when the
     * data URI is missing.
     */
    private val uri: android.net.Uri get() = intent.data!!
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing URI gives a null authority, so it fails this check too.
        if (intent.data?.authority != packageName+".files" || intent.getStringExtra("owner") != UserAccount.get(this).identity?.id) { finish(); return }
        // FLAG_SECURE keeps the preview out of screenshots and the recent-apps thumbnail.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(20,24,20,24) }
        setContentView(root)
        val name = intent.getStringExtra("name") ?: "File"
        root.addView(TextView(this).apply { text = name; textSize = 20f; setTextIsSelectable(true) })
        status = TextView(this).apply { text = "Preparing preview…" }; root.addView(status)
        root.addView(Button(this).apply { text = "Done"; setOnClickListener { finish() } })
        image = ImageView(this).apply { adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER }
        // "Report.PDF" gives "pdf", while a name with no dot gives an empty extension and falls to
        // the else branch.
        val ext = name.substringAfterLast('.', "").lowercase()
        when (ext) {
            "pdf" -> {
                val controls = LinearLayout(this)
                // Both buttons keep page within 0 until pages minus 1, and pages stays 0 until the
                // first render sets it, so Next does nothing before then.
                controls.addView(Button(this).apply { text = "Previous"; setOnClickListener { if (page > 0) { page -= 1; pdf() } } })
                controls.addView(Button(this).apply { text = "Next"; setOnClickListener { if (page + 1 < pages) { page += 1; pdf() } } })
                root.addView(controls); root.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)); pdf()
            }
            "png","jpg","jpeg","gif","webp","heic" -> { root.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)); val request=++generation; worker.execute { try { val bounds=BitmapFactory.Options().apply{inJustDecodeBounds=true}; contentResolver.openInputStream(uri).use{BitmapFactory.decodeStream(it,null,bounds)}; val options=BitmapFactory.Options().apply{inSampleSize=1; while(max(bounds.outWidth,bounds.outHeight)/inSampleSize>2400) inSampleSize*=2}; val decoded=contentResolver.openInputStream(uri).use{BitmapFactory.decodeStream(it,null,options)}; show(decoded,request,"Image preview") } catch(e:Exception){failure()} } }
            "mp3","m4a","wav","aac","flac","ogg" -> { status.text="Audio preview · Tap Play"; val button=Button(this).apply{text="Play"}; root.addView(button); button.setOnClickListener { try{ val current=player; if(current==null){ button.isEnabled=false; val created=MediaPlayer(); player=created; created.apply{ setDataSource(this@FilePreviewActivity,uri); setOnPreparedListener{ if(!isDestroyed){button.isEnabled=true; it.start(); button.text="Pause"; status.text="Audio · ${it.duration/1000} seconds"}}; setOnCompletionListener{ button.text="Play" }; setOnErrorListener{_,_,_->failed(button);true}; prepareAsync() } } else if(current.isPlaying){current.pause();button.text="Play"}else{current.start();button.text="Pause"}}catch(e:Exception){failed(button)}} }
            // One byte past the 256 KB limit is read to tell whether the text was cut.
            "txt","md","csv","tsv","json","log","yaml","yml","xml","kt","swift","py","js","cs" -> { val text=TextView(this).apply{setTextIsSelectable(true);textSize=15f}; root.addView(ScrollView(this).apply{addView(text)}, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f)); worker.execute{ try{ val data=contentResolver.openInputStream(uri)!!.use{it.readNBytes(262145)}; main.post{ if(!isDestroyed){ text.text=String(data.take(262144).toByteArray(),Charsets.UTF_8); status.text=if(data.size>262144)"Text preview · first 256 KB" else "Text preview" } } }catch(e:Exception){failure()} } }
            else -> status.text="Preview is not available for this format. Return to the file card and use Save file. Executable files are never opened automatically."
        }
    }
    /**
     * page is the requested index and pages is the total, which the worker thread writes inside
     * pdf().
     */
    private var page = 0; private var pages = 0
    /**
     * The scale fits the page within 1800 by 2400; a 612 by 792 page takes min(2.94, 3.03) and
     * becomes 1800 by 2329. The page index is clamped, so a stale index renders the last page, and
     * the white fill makes areas the page leaves transparent show as paper.
     */
    private fun pdf(){ val request=++generation; worker.execute { try{ contentResolver.openFileDescriptor(uri,"r")!!.use{fd-> PdfRenderer(fd).use{renderer-> pages=renderer.pageCount; renderer.openPage(page.coerceIn(0,(pages-1).coerceAtLeast(0))).use{p-> val scale=min(1800.0/p.width,2400.0/p.height); val b=Bitmap.createBitmap((p.width*scale).toInt().coerceAtLeast(1),(p.height*scale).toInt().coerceAtLeast(1),Bitmap.Config.ARGB_8888); b.eraseColor(android.graphics.Color.WHITE); p.render(b,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); show(b,request,"Page ${p.index+1} of $pages") } } } } catch(e:Exception){failure()} } }
    /**
     * The old bitmap is recycled only after the ImageView holds the new one, so the view never
     * draws a recycled bitmap. A null value from a failed decode shows "Preview unavailable".
     */
    private fun show(value: Bitmap?, request: Int, label: String){ main.post{ if(!isDestroyed && request==generation){ image.setImageBitmap(value); bitmap?.recycle(); bitmap=value; status.text=if(value==null)"Preview unavailable" else label } else value?.recycle() } }
    /**
     * Only the status text changes, so any earlier page or image stays on screen.
     */
    private fun failure(){ main.post{ if(!isDestroyed) status.text="Preview unavailable. The file may be encrypted, damaged or unsupported." } }
    /**
     * Checking again here closes the preview if the signed-in account changed while it was in the
     * background.
     */
    override fun onResume(){ super.onResume(); if(intent.getStringExtra("owner")!=UserAccount.get(this).identity?.id)finish() }
    /**
     * Releasing and clearing the player makes the next Play tap build and prepare a new one.
     */
    private fun failed(button: Button){ runCatching{player?.release()}; player=null; button.isEnabled=true; button.text="Play"; status.text="Audio could not be played. Save the original to open in another app." }
    override fun onPause(){ runCatching{ player?.takeIf{it.isPlaying}?.pause() }; super.onPause() }
    /**
     * Raising generation first makes any result the worker still posts fail the check in show and
     * be recycled. The image is cleared before the bitmap is recycled, and isInitialized covers a
     * create that finished early.
     */
    override fun onDestroy(){ generation += 1; worker.shutdownNow(); main.removeCallbacksAndMessages(null); player?.release(); if(::image.isInitialized)image.setImageDrawable(null); bitmap?.recycle(); super.onDestroy() }
}
