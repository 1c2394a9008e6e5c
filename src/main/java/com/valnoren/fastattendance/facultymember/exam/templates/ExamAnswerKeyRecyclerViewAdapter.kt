/*
 * Binds each ExamAnswerKey to a card that shows its id and a segmented radio group for its key.
 * The adapter is the checked-change listener for every row. On a selection it turns the radio
 * button id into a key and passes it, with the row's stored index, to keyChangedHandler.
 * getRadioButtonId and getKey convert between keys and button ids.
 */
package com.valnoren.fastattendance.facultymember.exam.templates

import android.widget.RadioGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import info.hoang8f.android.segmented.SegmentedGroup
import io.swagger.client.model.ExamAnswerKey

class ExamAnswerKeyRecyclerViewAdapter(data: List<ExamAnswerKey>?) : BaseQuickAdapter<ExamAnswerKey, BaseViewHolder>(R.layout.card_view_exam_key, data), RadioGroup.OnCheckedChangeListener {

    /**
     * The default does nothing, so selections go unreported until a caller assigns a handler.
     */
    var keyChangedHandler: (RadioGroup?, checkedId: Int, key: ExamAnswerKey.KeyEnum, index: Int) -> Unit = { _, _, _, _ -> }

    override fun convert(helper: BaseViewHolder?, item: ExamAnswerKey?) {
        val keyControl = helper?.getView<SegmentedGroup>(R.id.keyControl)

        helper?.setText(R.id.questionNumberTextView, item?.id.toString())
        // The listener is detached while the stored key is checked, so binding or recycling a row
        // does not report a change the user never made.
        keyControl?.setOnCheckedChangeListener(null)
        keyControl?.check(getRadioButtonId(item?.key?:ExamAnswerKey.KeyEnum.A))
        keyControl?.setOnCheckedChangeListener(this)
        // Item position, read back in onCheckedChanged
        keyControl?.tag = data.indexOf(item)
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // The tag holds the index that data.indexOf gave at bind time. If the same object appears
        // twice in the list, both rows carry the first match's index.
        keyChangedHandler(group, checkedId, getKey(checkedId), group?.tag as Int)
    }

    private fun getRadioButtonId(key: ExamAnswerKey.KeyEnum): Int {
        return when (key) {
            ExamAnswerKey.KeyEnum.A -> R.id.aRadioButton
            ExamAnswerKey.KeyEnum.B -> R.id.bRadioButton
            ExamAnswerKey.KeyEnum.C -> R.id.cRadioButton
            ExamAnswerKey.KeyEnum.D -> R.id.dRadioButton
            ExamAnswerKey.KeyEnum.E -> R.id.eRadioButton
            // A null key is also shown as A.
            ExamAnswerKey.KeyEnum.NOANSWER -> R.id.aRadioButton
            ExamAnswerKey.KeyEnum.MULTIPLEANSWERS -> R.id.aRadioButton
        }
    }

    /**
     * Any id other than the five buttons maps to A. A stored NOANSWER shows as A and is reported
     * only once the user picks a button.
     */
    private fun getKey(radioButtonId: Int): ExamAnswerKey.KeyEnum {
        return when (radioButtonId) {
            R.id.aRadioButton -> ExamAnswerKey.KeyEnum.A
            R.id.bRadioButton -> ExamAnswerKey.KeyEnum.B
            R.id.cRadioButton -> ExamAnswerKey.KeyEnum.C
            R.id.dRadioButton -> ExamAnswerKey.KeyEnum.D
            R.id.eRadioButton -> ExamAnswerKey.KeyEnum.E
            else -> ExamAnswerKey.KeyEnum.A
        }
    }
}
