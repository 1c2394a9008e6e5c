/*
 * Converts generated API models into one another, and into the app's MessageModel and validation
 * models, by copying fields one by one. Enum fields are mapped by constant name through valueOf,
 * which throws when a name has no match. The warning-type display functions turn OTHER into "FA".
 * Fields a converter does not set keep whatever the target's constructor gives them, so each
 * converter defines exactly what crosses over.
 */
package dorlatro

import com.valnoren.fastattendance.validationmodels.FacultyMemberRegisterValidationModel
import com.valnoren.fastattendance.validationmodels.StudentRegisterValidationModel
import io.swagger.client.model.CreateCourseModel
import io.swagger.client.model.EventPrivateMessageViewModel
import io.swagger.client.model.ExecuseCourseViewModel
import io.swagger.client.model.ExecuseFacultyMemberViewModel
import io.swagger.client.model.ExecuseStudentViewModel
import io.swagger.client.model.ExecuseViewModel
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.MessageViewModel
import io.swagger.client.model.PrivateMessageViewModel
import io.swagger.client.model.RegisterFacultyMemberBindingModel
import io.swagger.client.model.RegisterStudentBindingModel
import io.swagger.client.model.SendWarningBindingModel
import io.swagger.client.model.StudentExecuseViewModel
import io.swagger.client.model.StudentWarningViewModel
import io.swagger.client.model.WarningDayModel
import io.swagger.client.model.WarningViewModel

/**
 * Builds a view model for a course that has no server record yet. Only the settings the form
 * supplies are copied; id is fixed at 0 and outline fields are cleared.
 */
fun CreateCourseModel.toFacultyMemberCourseViewModel():FacultyMemberCourseViewModel {
    val model= FacultyMemberCourseViewModel()
    model.absentMark=this.absentMark
    model.attendanceMark=this.attendanceMark
    // The course settings from the form are copied unchanged, as are days, timing and lectureTime
    // below.
    model.autoAcceptExcuses=this.autoAcceptExcuses
    // Mapped by constant name. Both enums must declare the same names, or valueOf throws
    // IllegalArgumentException.
    model.courseType=FacultyMemberCourseViewModel.CourseTypeEnum.valueOf(this.courseType.name)
    model.days=this.days
    model.enablePrivateMessages=this.enablePrivateMessages
    // Together with the cleared outline fields below, this describes a course with nothing stored
    // for it yet.
    model.id=0
    model.title=this.title
    model.outline=null
    model.outlineId=null
    model.timing=this.timing
    model.lectureTime=this.lectureTime
    model.notes=this.notes
    model.maxNumberOfExcuses=this.maxNumberOfExcuses
    model.isExcuseEnabled=this.isExcuseEnabled
    return model
}
/**
 * Copies state, creation and attendance dates, image, id and message. updatedAt and student are
 * not set on the result.
 */
fun StudentExecuseViewModel.toExcuseViewModel(): ExecuseViewModel {
    val model=ExecuseViewModel()
    // The state's text is upper-cased in the default locale and must then exactly match a SateEnum
    // constant name, or valueOf throws.
    model.sate=ExecuseViewModel.SateEnum.valueOf(this.sate.toString().toUpperCase())
    model.createdAt=this.createdAt
    model.attendanceDate=this.attendanceDate
    model.imageUrl=this.imageUrl
    model.id=this.id
    model.messeage=this.messeage
    return model}

    /**
     * The reverse of toExcuseViewModel, with the same upper-casing and valueOf on the state, so a
     * state name missing from StudentExecuseViewModel.SateEnum throws the same way.
     */
    fun ExecuseViewModel.toStudentExecuseViewModel():StudentExecuseViewModel {

        val model=StudentExecuseViewModel()
        model.imageUrl=this.imageUrl
        // For example, a state whose text is "pending" becomes "PENDING" and must exist as that
        // constant.
        model.sate=StudentExecuseViewModel.SateEnum.valueOf(this.sate.toString().toUpperCase())
        model.createdAt=this.createdAt
        model.attendanceDate=this.attendanceDate
        model.imageUrl=this.imageUrl
        model.id=this.id
        model.messeage=this.messeage
        return model
    }
    /**
     * This is the only toMessageModel that carries outline. isCurrentUser and sender stay null for
     * the caller to fill in.
     */
    fun MessageViewModel.toMessageModel(): MessageModel {
        val model=MessageModel()
        model.isSeen=this.isSeen
        model.content=this.content

        // The API's id becomes messageId, which the chat screen uses to delete a message.
        model.messageId=this.id
        // fromUserId becomes senderId, and createdAt below becomes sentDate.
        model.senderId=this.fromUserId
        model.sentDate=this.createdAt
        // Outline is passed through as it is.
        model.outline=this.outline
        return model
    }

    /**
     * Only id, title and timestamps are copied. Course settings such as marks and days keep their
     * defaults.
     */
    fun ExecuseCourseViewModel.toFacultyMemberCourseViewModel(): FacultyMemberCourseViewModel {
        val model=FacultyMemberCourseViewModel()
        // Only id, title and the two timestamps are copied; the class comment already notes the
        // defaults left for the rest.
        model.id=this.id
        model.title=this.title
        model.createdAt=this.createdAt
        model.updatedAt=this.updatedAt
        return model
    }
    /**
     * The excuse id comes from execuseId. This is the only converter here that also carries the
     * student.
     */
    fun ExecuseFacultyMemberViewModel.toStudentExcuseViewModel(): StudentExecuseViewModel {
        val model=StudentExecuseViewModel()
        // The state is upper-cased in the default locale and mapped by name, like the other excuse
        // converters.
        model.sate=StudentExecuseViewModel.SateEnum.valueOf(this.sate.toString().toUpperCase())
        model.id=this.execuseId
        model.messeage=this.messeage
        model.imageUrl=this.imageUrl
        model.createdAt=this.createdAt
        model.updatedAt=this.updatedAt
        // The same student object is assigned, not a copy built from it.
        model.student=this.student
        model.attendanceDate=this.attendanceDate
        return model
    }
/**
 * The text comes from message, not content. Outline, isCurrentUser and sender stay null.
 */
fun PrivateMessageViewModel.toMessageModel(): MessageModel {
    val model=MessageModel()
    model.isSeen=this.isSeen
    // The private message's message field fills content, so the chat list can show it like any
    // other message.
    model.content=this.message

    model.messageId=this.id
    model.senderId=this.fromUserId
    model.sentDate=this.createdAt

    return model
}
/**
 * Same mapping as for PrivateMessageViewModel. message becomes content, id becomes messageId,
 * fromUserId becomes senderId and createdAt becomes sentDate. Outline, isCurrentUser and sender
 * stay null.
 */
fun EventPrivateMessageViewModel.toMessageModel(): MessageModel {
    val model=MessageModel()
    model.isSeen=this.isSeen
    model.content=this.message

    model.messageId=this.id
    model.senderId=this.fromUserId
    model.sentDate=this.createdAt

    return model
}


    /**
     * Copies the registration fields, passwords included, so they can be validated before
     * submission.
     */
    fun RegisterFacultyMemberBindingModel.toValidationModel():FacultyMemberRegisterValidationModel{
        val model=FacultyMemberRegisterValidationModel()
        // Both passwords are copied so the validator can check that they match.
        model.confirmPassword=this.confirmPassword
        model.countryId=this.countryId
        model.displayName=this.displayName
        model.name=this.name
        model.email=this.email
        // Gender is copied as the binding model holds it.
        model.gender=this.gender
        model.password=this.password
        model.countryId=this.countryId
        return model
    }
    /**
     * Same as the faculty-member mapping, plus universityId.
     */
    fun RegisterStudentBindingModel.toValidationModel():StudentRegisterValidationModel{
        val model=StudentRegisterValidationModel()
        model.confirmPassword=this.confirmPassword
        model.countryId=this.countryId
        model.displayName=this.displayName
        model.name=this.name
        model.email=this.email
        model.gender=this.gender
        model.password=this.password
        model.countryId=this.countryId
        // universityId is the only field the faculty-member version lacks.
        model.universityId=this.universityId
        return model
    }
    /**
     * Like the faculty-member variant, but the result never gets a student.
     */
    fun ExecuseStudentViewModel.toStudentExcuseViewModel():StudentExecuseViewModel{
        val model=StudentExecuseViewModel()
        // The state goes through the same upper-casing and valueOf as in the faculty-member
        // variant, so the same mismatch throws.
        model.sate=StudentExecuseViewModel.SateEnum.valueOf(this.sate.toString().toUpperCase())
        // execuseId, not any other id field, becomes the excuse id.
        model.id=this.execuseId
        model.messeage=this.messeage
        model.imageUrl=this.imageUrl
        model.createdAt=this.createdAt
        model.updatedAt=this.updatedAt
        model.attendanceDate=this.attendanceDate
        return model
    }
    /**
     * OTHER is shown as "FA"; every other constant uses its toString(). The three overloads below
     * repeat this rule for other enums and must stay in step.
     */
    fun WarningViewModel.TypeEnum.toDisplayText():String{
        // For example, OTHER gives "FA", and any other constant gives its toString().
        if (this== WarningViewModel.TypeEnum.OTHER)return "FA"
        return this.toString()
    }
    /**
     * Same rule for the warning type of a warning day.
     */
    fun WarningDayModel.WarningTypeEnum.toDisplayText():String{
        if (this== WarningDayModel.WarningTypeEnum.OTHER)return "FA"
        return this.toString()
    }
    /**
     * Same rule for the type chosen when sending a warning.
     */
    fun SendWarningBindingModel.TypeEnum.toDisplayText():String{
        if (this== SendWarningBindingModel.TypeEnum.OTHER)return "FA"
        return this.toString()
    }
/**
 * Same rule for the warnings a student sees.
 */
fun StudentWarningViewModel.TypeEnum.toDisplayText():String{
    if (this== StudentWarningViewModel.TypeEnum.OTHER)return "FA"
    return this.toString()
}
