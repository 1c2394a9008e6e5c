package dorlatro

import io.swagger.client.model.ExamTemplateAnswerSheetOutputModel
import io.swagger.client.model.UpdateExamTemplateAnswerSheet

/**
 * Maps each constant explicitly instead of by name. There is no else branch, so a new source
 * constant must get its own mapping before this compiles again.
 */
fun ExamTemplateAnswerSheetOutputModel.ModelEnum.toUpdateModel(): UpdateExamTemplateAnswerSheet.ModelEnum {
    return when (this) {
        ExamTemplateAnswerSheetOutputModel.ModelEnum.UNSPECIFIED -> UpdateExamTemplateAnswerSheet.ModelEnum.UNSPECIFIED
        ExamTemplateAnswerSheetOutputModel.ModelEnum.A -> UpdateExamTemplateAnswerSheet.ModelEnum.A
        ExamTemplateAnswerSheetOutputModel.ModelEnum.B -> UpdateExamTemplateAnswerSheet.ModelEnum.B
        ExamTemplateAnswerSheetOutputModel.ModelEnum.C -> UpdateExamTemplateAnswerSheet.ModelEnum.C
        ExamTemplateAnswerSheetOutputModel.ModelEnum.D -> UpdateExamTemplateAnswerSheet.ModelEnum.D
        ExamTemplateAnswerSheetOutputModel.ModelEnum.E -> UpdateExamTemplateAnswerSheet.ModelEnum.E
    }
}
