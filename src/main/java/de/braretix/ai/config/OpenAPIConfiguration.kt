/*
 * Builds the generated OpenAPI documentation. A companion initializer changes springdoc's global
 * settings once, when the class loads. One bean supplies the shared document header, and two beans
 * split endpoints into groups. The default group matches every path. The settings group keeps only
 * handler methods whose ApiGroup annotation, on the method or its declaring class, lists SETTINGS.
 */
package de.braretix.ai.config

import de.braretix.ai.model.ArticleId
import de.braretix.ai.model.AuthContext
import de.braretix.ai.model.ChatId
import de.braretix.ai.model.ChatMessageId
import de.braretix.ai.model.DocumentId
import de.braretix.ai.model.PostId
import de.braretix.ai.model.ProfileId
import de.braretix.ai.model.TenantId

import io.swagger.v3.core.jackson.ModelResolver
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.info.Info
import io.swagger.v3.oas.models.security.SecurityRequirement

import java.lang.reflect.Method

import org.springdoc.core.models.GroupedOpenApi
import org.springdoc.core.utils.SpringDocUtils
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class OpenAPIConfiguration {
    companion object {
        const val DEFAULT_GROUP = "default"

        /**
         * Runs once per class load, before any bean method is called. Enums become shared schema
         * references, AuthContext parameters are hidden from request documentation, and each id
         * wrapper type is documented as a plain string.
         */
        init {
            ModelResolver.enumsAsRef = true

            val config = SpringDocUtils.getConfig()
            config.addRequestWrapperToIgnore(AuthContext::class.java)
                .replaceWithClass(TenantId::class.java, String::class.java)
                .replaceWithClass(ProfileId::class.java, String::class.java)
                .replaceWithClass(ArticleId::class.java, String::class.java)
                .replaceWithClass(ChatId::class.java, String::class.java)
                .replaceWithClass(ChatMessageId::class.java, String::class.java)
                .replaceWithClass(DocumentId::class.java, String::class.java)
                .replaceWithClass(PostId::class.java, String::class.java)
        }
    }

    @Bean
    fun aiApiDocumentation(): OpenAPI {
        return OpenAPI()
            .security(listOf(SecurityRequirement().addList("oauth2")))
            .info(Info().title("Just AI API").version("1.0.0"))
    }

    @Bean
    fun defaultApi(): GroupedOpenApi =
        GroupedOpenApi.builder()
            .group(DEFAULT_GROUP)
            .pathsToMatch("/**")
            .build()

    @Bean
    fun settingsApi(): GroupedOpenApi =
        groupedApi(ApiGroupName.SETTINGS)

    private fun groupedApi(group: ApiGroupName): GroupedOpenApi =
        GroupedOpenApi.builder()
            .group(group.id)
            .addOpenApiMethodFilter { method -> apiGroupsOf(method).contains(group) }
            .build()

    /**
     * Joins the method-level and class-level groups, so a method inherits its class's groups and
     * can add more. A method with neither annotation yields an empty set and is left out of every
     * group built by groupedApi.
     */
    private fun apiGroupsOf(method: Method): Set<ApiGroupName> =
        groupsOf(method.getAnnotation(ApiGroup::class.java)) + groupsOf(method.declaringClass.getAnnotation(ApiGroup::class.java))

    private fun groupsOf(apiGroup: ApiGroup?): Set<ApiGroupName> = apiGroup?.value?.toSet() ?: emptySet()
}
