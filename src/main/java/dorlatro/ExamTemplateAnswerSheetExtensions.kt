/*
 * Gives template answer sheets the same two conversions as exam answer sheets: the model letter to
 * the update request's enum, and the letter to an index from -1 to 4. Both mappings must change
 * together if a letter is added.
 */
package dorlatro

import io.swagger.client.model.ExamTemplateAnswerSheetOutputModel
import io.swagger.client.model.UpdateExamTemplateAnswerSheet

/**
 * Maps each constant explicitly instead of by name. There is no else branch, so a new source
 * constant must get its own mapping before this compiles again.
 */
fun ExamTemplateAnswerSheetOutputModel.ModelEnum.toUpdateModel(): UpdateExamTemplateAnswerSheet.ModelEnum {
    return when (this) {
        // Each constant is paired by hand; for example, E maps to
        // UpdateExamTemplateAnswerSheet.ModelEnum.E.
        ExamTemplateAnswerSheetOutputModel.ModelEnum.UNSPECIFIED -> UpdateExamTemplateAnswerSheet.ModelEnum.UNSPECIFIED
        ExamTemplateAnswerSheetOutputModel.ModelEnum.A -> UpdateExamTemplateAnswerSheet.ModelEnum.A
        ExamTemplateAnswerSheetOutputModel.ModelEnum.B -> UpdateExamTemplateAnswerSheet.ModelEnum.B
        ExamTemplateAnswerSheetOutputModel.ModelEnum.C -> UpdateExamTemplateAnswerSheet.ModelEnum.C
        ExamTemplateAnswerSheetOutputModel.ModelEnum.D -> UpdateExamTemplateAnswerSheet.ModelEnum.D
        ExamTemplateAnswerSheetOutputModel.ModelEnum.E -> UpdateExamTemplateAnswerSheet.ModelEnum.E
    }
}

/**
 * The model's number as the scanner and ExamManager.examModel count them: A..E are 0..4 and
 * UNSPECIFIED is -1.
 */
fun ExamTemplateAnswerSheetOutputModel.ModelEnum.toInt(): Int {
    return when (this) {
        // -1 keeps "no model" apart from the letters' 0..4.
        ExamTemplateAnswerSheetOutputModel.ModelEnum.UNSPECIFIED -> -1
        ExamTemplateAnswerSheetOutputModel.ModelEnum.A -> 0
        ExamTemplateAnswerSheetOutputModel.ModelEnum.B -> 1
        ExamTemplateAnswerSheetOutputModel.ModelEnum.C -> 2
        ExamTemplateAnswerSheetOutputModel.ModelEnum.D -> 3
        ExamTemplateAnswerSheetOutputModel.ModelEnum.E -> 4
    }
}
