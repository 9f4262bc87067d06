package de.braretix.ai.model

import de.braretix.ai.business.AnswerSourceSupportChecker
import de.braretix.ai.business.ChatAssistant
import de.braretix.ai.business.StandaloneQuestionContext

/** Assistant runtime bundled with its source support checker and standalone question context. */
data class ChatAssistantRuntime(
    val assistant: ChatAssistant,
    val answerSourceSupportChecker: AnswerSourceSupportChecker,
    val standaloneQuestionContext: StandaloneQuestionContext,
)
