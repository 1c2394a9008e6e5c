/* Stand-in for the app's native answer-sheet reader (native-lib, not in the first commit): reads the bubbles of a
 * camera frame laid out as the README's "Answer sheet" section describes, fills ExamResult and draws what it read. */
#include <jni.h>
#include <stdint.h>

/* The fields of OpenCV 4's cv::Mat that are read here, in its memory order (the Java Mat's nativeObj points at one). */
typedef struct {
    int flags, dims, rows, cols;
    unsigned char *data;
    const unsigned char *datastart, *dataend, *datalimit;
    void *allocator, *u;
    int *size;
    size_t *step;
} CvMatHead;

enum { COLS = 11, ROWS = 29, ID_ROW = 1, ID_DIGITS = 6, VERSION_ROW = 7, FIRST_QUESTION = 8, QUESTIONS = 20 };
enum { CV_8UC1 = 0, CV_8UC4 = 24, TYPE_MASK = 0xFFF };

static const unsigned char *gray;
static size_t grayStep;
static int cellW, cellH;

/* Mean gray level of the middle half of a cell: 0 is black, 255 white. */
static int cellMean(int row, int col) {
    long sum = 0, n = 0;
    for (int y = row * cellH + cellH / 4; y < row * cellH + cellH * 3 / 4; y++)
        for (int x = col * cellW + cellW / 4; x < col * cellW + cellW * 3 / 4; x++, n++)
            sum += gray[y * grayStep + x];
    return n ? (int) (sum / n) : 255;
}

/* Outlines a cell of the BGRA output in a colour. */
static void outline(CvMatHead *out, int row, int col, unsigned char b, unsigned char g, unsigned char r) {
    for (int y = row * cellH; y < (row + 1) * cellH; y++)
        for (int x = col * cellW; x < (col + 1) * cellW; x++) {
            if (y - row * cellH > 1 && (row + 1) * cellH - y > 2 && x - col * cellW > 1 && (col + 1) * cellW - x > 2) continue;
            unsigned char *p = out->data + y * out->step[0] + x * 4;
            p[0] = b; p[1] = g; p[2] = r; p[3] = 255;
        }
}

/* The bubble marked in columns 1..n of a row: its index from 0, -1 for none, -2 for more than one. A bubble is
 * marked when its middle is mostly dark; the darkest one is taken. */
static int readRow(CvMatHead *out, int row, int n) {
    int darkest = 1, marked = 0;
    for (int c = 1; c <= n; c++) {
        int mean = cellMean(row, c);
        if (mean < 128) marked++;
        if (mean < cellMean(row, darkest)) darkest = c;
    }
    if (marked == 0) return -1;
    if (marked > 1) {
        for (int c = 1; c <= n; c++) if (cellMean(row, c) < 128) outline(out, row, c, 0, 0, 255);
        return -2;
    }
    outline(out, row, darkest, 0, 200, 0);
    return darkest - 1;
}

static void setString(JNIEnv *env, jobject result, jclass type, const char *field, const char *text) {
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, type, field, "Ljava/lang/String;"), (*env)->NewStringUTF(env, text));
}

/* Codes: 0 no sheet in view, 1 exam id unreadable, 4 version unreadable (the caller keeps scanning), 2 sheet read. */
JNIEXPORT jint JNICALL Java_com_valnoren_fastattendance_facultymember_exam_SheetScannerActivity_processExam(
        JNIEnv *env, jobject self, jlong frameAddress, jlong outputAddress, jobject result) {
    CvMatHead *frame = (CvMatHead *) (intptr_t) frameAddress, *out = (CvMatHead *) (intptr_t) outputAddress;
    jclass type = (*env)->GetObjectClass(env, result);
    int height = frame->rows * 2 / 3, width = frame->cols;
    if ((frame->flags & TYPE_MASK) != CV_8UC1 || (out->flags & TYPE_MASK) != CV_8UC4 || out->rows != height || out->cols != width) {
        setString(env, result, type, "message", "Unexpected frame format");
        return 0;
    }
    gray = frame->data;
    grayStep = frame->step[0];
    cellW = width / COLS;
    cellH = height / ROWS;
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++) {
            unsigned char *p = out->data + y * out->step[0] + x * 4;
            p[0] = p[1] = p[2] = gray[y * grayStep + x];
            p[3] = 255;
        }
    if (cellMean(0, 0) >= 128 || cellMean(ROWS - 1, 0) >= 128) {
        setString(env, result, type, "message", "Place the answer sheet in the frame");
        return 0;
    }
    char id[ID_DIGITS + 1] = {0};
    for (int i = 0; i < ID_DIGITS; i++) {
        int digit = readRow(out, ID_ROW + i, 10);
        if (digit < 0) {
            setString(env, result, type, "message", "Fill in one bubble in each exam id row");
            return 1;
        }
        id[i] = (char) ('0' + digit);
    }
    int version = readRow(out, VERSION_ROW, 5);
    if (version < 0) {
        setString(env, result, type, "message", "Fill in one bubble for the exam version");
        return 4;
    }
    jint answers[QUESTIONS];
    for (int q = 0; q < QUESTIONS; q++) answers[q] = readRow(out, FIRST_QUESTION + q, 5);
    jintArray array = (*env)->NewIntArray(env, QUESTIONS);
    (*env)->SetIntArrayRegion(env, array, 0, QUESTIONS, answers);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, type, "studentAnswers", "[I"), array);
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, type, "examVersion", "I"), version);
    setString(env, result, type, "goUniExamID", id);
    setString(env, result, type, "message", "");
    return 2;
}
