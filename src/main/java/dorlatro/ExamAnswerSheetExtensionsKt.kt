package dorlatro

import io.swagger.client.model.ExamAnswerSheetOutputModel
import io.swagger.client.model.UpdateExamAnswerSheet

/**
 * The when has no else branch, so adding a constant to the source enum breaks compilation until a
 * mapping is added here.
 */
fun ExamAnswerSheetOutputModel.ModelEnum.toUpdateModel(): UpdateExamAnswerSheet.ModelEnum {
    return when (this) {
        ExamAnswerSheetOutputModel.ModelEnum.UNSPECIFIED -> UpdateExamAnswerSheet.ModelEnum.UNSPECIFIED
        ExamAnswerSheetOutputModel.ModelEnum.A -> UpdateExamAnswerSheet.ModelEnum.A
        ExamAnswerSheetOutputModel.ModelEnum.B -> UpdateExamAnswerSheet.ModelEnum.B
        ExamAnswerSheetOutputModel.ModelEnum.C -> UpdateExamAnswerSheet.ModelEnum.C
        ExamAnswerSheetOutputModel.ModelEnum.D -> UpdateExamAnswerSheet.ModelEnum.D
        ExamAnswerSheetOutputModel.ModelEnum.E -> UpdateExamAnswerSheet.ModelEnum.E
    }
}
