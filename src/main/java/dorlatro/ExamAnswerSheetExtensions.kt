/*
 * Maps an exam answer sheet's model letter to the update request's enum and to an index, and maps
 * an answer key to an index. Letters map in order, A to 0 through E to 4. Negative codes keep the
 * special cases apart from real choices.
 */
package dorlatro

import io.swagger.client.model.ExamAnswerKey
import io.swagger.client.model.ExamAnswerSheetOutputModel
import io.swagger.client.model.UpdateExamAnswerSheet

/**
 * The when has no else branch, so adding a constant to the source enum breaks compilation until a
 * mapping is added here.
 */
fun ExamAnswerSheetOutputModel.ModelEnum.toUpdateModel(): UpdateExamAnswerSheet.ModelEnum {
    // The two enums are separate generated types, so each constant is paired by hand; for example,
    // C maps to UpdateExamAnswerSheet.ModelEnum.C.
    return when (this) {
        ExamAnswerSheetOutputModel.ModelEnum.UNSPECIFIED -> UpdateExamAnswerSheet.ModelEnum.UNSPECIFIED
        ExamAnswerSheetOutputModel.ModelEnum.A -> UpdateExamAnswerSheet.ModelEnum.A
        ExamAnswerSheetOutputModel.ModelEnum.B -> UpdateExamAnswerSheet.ModelEnum.B
        ExamAnswerSheetOutputModel.ModelEnum.C -> UpdateExamAnswerSheet.ModelEnum.C
        ExamAnswerSheetOutputModel.ModelEnum.D -> UpdateExamAnswerSheet.ModelEnum.D
        ExamAnswerSheetOutputModel.ModelEnum.E -> UpdateExamAnswerSheet.ModelEnum.E
    }
}

/**
 * The model's number as the scanner and ExamManager.examModel count them: A..E are 0..4 and
 * UNSPECIFIED is -1.
 */
fun ExamAnswerSheetOutputModel.ModelEnum.toInt(): Int {
    return when (this) {
        // -1 keeps "no model" outside the 0..4 range used by real letters.
        ExamAnswerSheetOutputModel.ModelEnum.UNSPECIFIED -> -1
        ExamAnswerSheetOutputModel.ModelEnum.A -> 0
        ExamAnswerSheetOutputModel.ModelEnum.B -> 1
        ExamAnswerSheetOutputModel.ModelEnum.C -> 2
        ExamAnswerSheetOutputModel.ModelEnum.D -> 3
        ExamAnswerSheetOutputModel.ModelEnum.E -> 4
    }
}

/**
 * The key's number as ExamManager.examAnswerKeyFromInt reads it: A..E are 0..4, NOANSWER is -1
 * and MULTIPLEANSWERS is -2.
 */
fun ExamAnswerKey.KeyEnum.toInt(): Int {
    return when (this) {
        ExamAnswerKey.KeyEnum.A -> 0
        ExamAnswerKey.KeyEnum.B -> 1
        ExamAnswerKey.KeyEnum.C -> 2
        ExamAnswerKey.KeyEnum.D -> 3
        ExamAnswerKey.KeyEnum.E -> 4
        // NOANSWER and MULTIPLEANSWERS get different negative codes, so whoever reads the int can
        // tell an empty row from one with several marks.
        ExamAnswerKey.KeyEnum.NOANSWER -> -1
        ExamAnswerKey.KeyEnum.MULTIPLEANSWERS -> -2
    }
}
