/*
 * Scans printed exam answer sheets with the camera and scores them. Each preview frame is copied
 * into an OpenCV Mat and passed to processImage, which queues the native processExam on a
 * background HandlerThread and posts the outcome back through mainHandler. The flags isProcessing
 * and isExamProcessed are shared by both paths: one keeps scans from overlapping, the other stops
 * frame handling after a sheet is recognised until the new button clears it. On a successful scan,
 * the answers go to ExamManager or ExamTemplateManager, which builds the answer sheet model and
 * the score shown in the result card. Saving sends that model to the server and then writes the
 * scanned image to external storage.
 */
package com.valnoren.fastattendance.facultymember.exam

import android.Manifest
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.bigkoo.svprogresshud.SVProgressHUD
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.facultymember.ExamManager
import com.valnoren.fastattendance.managers.facultymember.ExamTemplateManager
import com.mylhyl.circledialog.CircleDialog
import com.otaliastudios.cameraview.frame.Frame
import com.otaliastudios.cameraview.frame.FrameProcessor
import com.stfalcon.frescoimageviewer.ImageViewer

import io.swagger.client.model.CreateOrUpdateStudentAnswerSheetInputModel
import io.swagger.client.model.ExamOutputModel
import io.swagger.client.model.StudentAnswerSheetOutputModel

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_sheet_scanner.*

import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

import pub.devrel.easypermissions.EasyPermissions

import dorlatro.toInt

class SheetScannerActivity : AppCompatActivity() {

    /**
     * Set in onCreate from the examId extra; stays null when no course exam has that id, and later
     * code then falls back to id 0 and course 0.
     */
    var exam: ExamOutputModel? = null
    /**
     * Chooses which manager scores the sheet and whether the result text names a student.
     */
    var isTemplate = false

    /**
     * Native scan implemented in native-lib; it gets the raw addresses of the input and output
     * Mats and fills result. processImage treats return values 0, 1 and 4 as "keep scanning" and
     * every other value as a recognised sheet.
     */
    external fun processExam(
        inputFrame: Long,
        outputImage: Long,
        result: ExamResult
    ): Int

    // Used to load the 'native-lib' library when the activity is created.
    init {
        // Runs as the instance is constructed, before any frame can reach processExam.
        System.loadLibrary("native-lib")
    }

    init {
        System.loadLibrary("opencv_java4")
        // The initDebug result is only logged; nothing stops the activity when it fails.
        if (OpenCVLoader.initDebug()) {
            Log.d("Test", "Loaded")
        } else {
            Log.d("Test", "Not Loaded")
        }
    }

    var progressHUD: SVProgressHUD? = null

    var answerSheet: StudentAnswerSheetOutputModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isTemplate = intent.getBooleanExtra("isTemplate", false)

        val examId = intent.getLongExtra("examId", 0)

        if (isTemplate) {
            exam = ExamTemplateManager.getInstance(this).getExamModel(examId)
        } else {
            // The student list loads asynchronously. If it fails or has not arrived yet, the later
            // lookup finds no student and the result shows empty name fields.
            exam = (ExamManager.getInstance(this)).courseExams?.find { it.id == examId }
            (ExamManager.getInstance(this)).loadStudentNameList(examId) { list, error ->
                if (error == null) {
                    ExamManager.getInstance(this).prepareStudentNameList(list!!)
                }
            }
        }
        progressHUD = SVProgressHUD(this)


        setContentView(R.layout.activity_sheet_scanner)


        // Ties opening and closing the camera to this activity's lifecycle.
        cameraView.setLifecycleOwner(this)
        cameraView.addFrameProcessor(object : FrameProcessor {


            override fun process(frame: Frame) {
                // After a recognised sheet, frames are dropped until hideResultCardView resets the
                // flag.
                if (isExamProcessed) {
                    return
                }

                // Allocated once from the first frame's size and reused as the native output for
                // every scan; convertToBitmap and getImageUrl read it afterwards.
                if (outputImage == null) {
                    outputImage = Mat(frame.size.height, frame.size.width, CvType.CV_8UC4)
                }

                // The frame is in NV21 format: the luminance plane followed by half as many chroma rows
                val mat = Mat(
                    frame.size.height + frame.size.height / 2,
                    frame.size.width,
                    CvType.CV_8UC1
                )
                // Copies the frame bytes into the Mat. For a 1280×720 frame, the Mat has 720 + 360
                // = 1080 rows of 1280 bytes.
                mat.put(0, 0, frame.getData<ByteArray>())
                // Only the native address is passed on, so the Mat must stay alive until the
                // background scan has run.
                processImage(mat.nativeObjAddr)
                // Released on the background thread, once the scan that processImage may have queued
                // there has read it.
                backgroundHandler.post { mat.release() }
            }

        })


        saveButton?.setOnClickListener {

            // The model exists only after a successful scan, so tapping save earlier does nothing.
            if (createStudentAnswerSheetModel == null) return@setOnClickListener

            showProgressHudWithStatus("")

            val examManager = ExamManager.getInstance(this)

            examManager.addOrUpdateStudentAnswerSheet(
                createStudentAnswerSheetModel!!
            ) { item, err ->
                dismissProgressHud()
                if (err != null) {
                    showProgressHudErrorWithStatus(err)
                } else item?.let {
                    try {
                        // Reads the bitmap that processImage put into imageView, not the Mat.
                        saveExamImage(it)
                        showProgressHudSuccessWithStatus("")
                    } catch (e: FileNotFoundException) {
                        // Storage the app may not write to, e.g. without permission.
                        showProgressHudErrorWithStatus(e.message ?: "")
                    }
                }
            }
        }

        newButton?.setOnClickListener {
            hideResultCardView()
            // quitSafely plus join lets already-queued work, including pending Mat releases,
            // finish before a fresh thread replaces it.
            stopBackgroundThread()
            startBackgroundThread()
            imageView?.setImageResource(0);
            imageView?.visibility = View.GONE
        }

        previewButton?.setOnClickListener {
            previewAnswer()
        }

        requestWritePermission()
    }

    fun requestWritePermission() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Request code 100; the answer comes back through onRequestPermissionsResult, which
            // hands it to EasyPermissions.
            EasyPermissions.requestPermissions(
                this,
                "The app need write permission to save exam papers",
                100,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Writes the current output image to a cache JPEG and opens it in a full-screen viewer with an
     * overlay view.
     */
    private fun previewAnswer() {

        val overlay = View.inflate(this, R.layout.overlay_qr_code, null)

        val urls = ArrayList<String>()
        urls.add(getImageUrl())


        ImageViewer.Builder(this, urls)
            .setOverlayView(overlay)
            .setStartPosition(0)
            .show()
    }

    private fun hideResultCardView() {
        isExamProcessed = false
        isProcessing = false
        resultMessageCardView?.visibility = View.GONE
    }

    private fun showResultCardView() {
        // Also sets isProcessing, so processImage refuses new scans while the card is shown.
        isExamProcessed = true
        isProcessing = true
        resultMessageCardView?.visibility = View.VISIBLE
    }

    var createStudentAnswerSheetModel: CreateOrUpdateStudentAnswerSheetInputModel? = null

    var isProcessing = false
    var isExamProcessed = false

    var image: Mat? = null
    var outputImage: Mat? = null

    /**
     * Builds the path from course, exam and sheet ids. For course 3, exam 7 and sheet 12 it writes
     * <external storage>/course-3-exam-7/answer12.jpg at JPEG quality 100. A FileNotFoundException
     * from opening the stream reaches the save button handler.
     */
    fun saveExamImage(sheet: StudentAnswerSheetOutputModel) {
        val id = sheet.id
        val examId = sheet.examId


        // A missing exam gives course 0 in the folder name.
        val courseId = exam?.courseId ?: 0

        val drawable: BitmapDrawable = imageView.drawable as BitmapDrawable
        val bitmap = drawable.bitmap

        val dir = Environment.getExternalStorageDirectory()
        val outDir = File(dir.absolutePath + "/course-" + courseId + "-exam-" + examId)

        outDir.mkdirs()


        val fileName = "answer" + id + ".jpg"

        val outFile = File(outDir, fileName)

        val fos = FileOutputStream(outFile)

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        fos.flush()
        fos.close()
    }


    fun processImage(image: Long) {


        // A scan is already queued or running, so this frame is skipped rather than queued.
        if (isProcessing) return

        isProcessing = true


        // The same handler thread later runs the mat.release posted by the frame processor, so
        // that release comes after this scan.
        backgroundHandler.post {

            val result = ExamResult()

            val examResult = processExam(
                image,
                outputImage!!.nativeObjAddr,
                result
            )

            mainHandler.post {
                // Not recognised: the native message is shown and isProcessing is cleared so the
                // next frame is tried.
                if (examResult == 1 || examResult == 0 || examResult == 4) {
                    isProcessing = false
                    feedbackTextView.text = result.message
                } else {

                    // Stops the frame processor from starting more scans while the result is on
                    // screen.
                    isExamProcessed = true
                    isProcessing = false

                    feedbackTextView.text = ""

                    val bitmap = convertToBitmap(outputImage)
                    imageView.setImageBitmap(bitmap)
                    imageView.visibility = View.VISIBLE

                    val examId = exam?.id ?: 0

                    // Converts the answer array to a question-index map and lets the chosen
                    // manager build the model, including its mark.
                    createStudentAnswerSheetModel = processExam(
                        examId,
                        mapAnswers(result.studentAnswers), result.goUniExamID, result.examVersion
                    )

                    // Student lookup is keyed by the exam ID the native scan read from the sheet.
                    val student =
                        ExamManager.getInstance(this).studentNameList?.get(result.goUniExamID)

                    val text = if (isTemplate) {
                        "Score: ${createStudentAnswerSheetModel?.mark ?: 0.0}"
                    } else {
                        "Student: ${student?.name ?: ""}" +
                                "\nID:${student?.universityId ?: ""}" +
                                "\nGoUniID:${student?.goUniExamId ?: ""}" +
                                "\nScore: ${createStudentAnswerSheetModel?.mark ?: 0.0}"
                    }
                    resultTextView?.text = text
                    showResultCardView()

                    if (isTemplate)
                        saveButton?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Reorders colour channels into a new Mat, then copies it into an ARGB_8888 bitmap with the
     * same columns and rows.
     */
    fun convertToBitmap(mat: Mat?): Bitmap {
        val matCpy = Mat()
        Imgproc.cvtColor(mat, matCpy, Imgproc.COLOR_BGR2RGB)
        val bitmap = Bitmap.createBitmap(matCpy.cols(), matCpy.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(matCpy, bitmap)
        return bitmap
    }

    /**
     * Created in startBackgroundThread; touching either field before onResume has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var backgroundThread: HandlerThread
    private lateinit var backgroundHandler: Handler
    /**
     * Brings native scan results back to the UI thread and delays the success HUD.
     */
    var mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Called from onResume and the new button; every call replaces the thread and handler fields.
     */
    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("Camera Background Thread")
        backgroundThread.start()
        backgroundHandler = Handler(backgroundThread.looper)
    }

    private fun stopBackgroundThread() {
        backgroundThread.quitSafely()
        try {
            backgroundThread.join()
        } catch (ex: Exception) {
            Log.d("jdoe", ex.toString())
        }
    }


    override fun onResume() {
        super.onResume()
        startBackgroundThread()

    }

    override fun onPause() {
        super.onPause()
        stopBackgroundThread()
    }

    /**
     * Returns one entry per question holding the answer key of the sheet whose model matches, or
     * -1 when no key is found. For 3 questions and no matching sheet, the result is [-1, -1, -1].
     * A sheet with a null model throws on the !! check.
     */
    fun getAnswersForModel(model: Int): IntArray {
        val size = exam?.numberOfQuestions ?: 0

        val answerSheet = exam?.answerSheets?.find { it.model!!.toInt() == model }

        return IntArray(size) { i -> answerSheet?.answerKeys?.get(i)?.key?.toInt() ?: -1 }
    }

    /**
     * Same arguments go to ExamTemplateManager or ExamManager depending on isTemplate; either may
     * return null.
     */
    fun processExam(
        examId: Long,
        studentAnswers: MutableMap<Long, Long>,
        studentId: String,
        examVersion: Int
    ): CreateOrUpdateStudentAnswerSheetInputModel? {

        return if (isTemplate) {
            (ExamTemplateManager.getInstance(this)).processExam(
                examId,
                studentAnswers,
                studentId,
                examVersion
            )
        } else {
            (ExamManager.getInstance(this)).processExam(
                examId,
                studentAnswers,
                studentId,
                examVersion
            )
        }
    }

    fun showProgressHudWithStatus(text: String) {
        progressHUD?.showWithStatus(text)
    }

    fun showProgressHudSuccessWithStatus(text: String) {
        // Delayed 400 ms, so it shows after the dismiss that the save callback calls first.
        mainHandler.postDelayed({
            progressHUD?.showSuccessWithStatus(text)
        }, 400)

    }

    fun showProgressHudErrorWithStatus(text: String) {
        // Errors appear in a dialog with a single OK button instead of the progress HUD.
        CircleDialog.Builder(this)
            .setTitle(resources?.getString(R.string.error) ?: "")
            .setText(text)
            .setPositive(resources?.getString(R.string.ok) ?: "", null)
            .show()
    }

    fun dismissProgressHud() {
        // A null HUD counts as not showing.
        if (progressHUD?.isShowing ?: false) progressHUD?.dismiss()
    }


    fun mapAnswers(studentAnswers: IntArray?): MutableMap<Long, Long> {
        val map = mutableMapOf<Long, Long>()

        // Keys are zero-based question indexes; for example, [2, 0, 3] becomes {0=2, 1=0, 2=3}. Null
        // input yields an empty map.
        studentAnswers?.forEachIndexed { i, answer -> map[i.toLong()] = answer.toLong() }

        return map
    }

    fun getImageUrl(): String {

        val bitmap = convertToBitmap(outputImage)

        val file = File(cacheDir, "tmp.jpg")


        val fos = FileOutputStream(file)

        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos)
        fos.flush()
        fos.close()

        return "file://" + file.path
    }

}
