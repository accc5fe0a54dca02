package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubserver.StubServer

/** J1: the sign-in request goes to the configured server; a refused password reads as the login sentence. */
class SignInRequestTest {
    private val server = StubServer()

    @Before fun start() {
        server.start(0)
        ApiEndpoints.base = server.baseUrl
    }

    @After fun stop() = server.stop()

    @Test fun signsInAtTheConfiguredServerAndWordsARefusal() = runBlocking {
        val ok = SignInRequest(StubServer.SEED_EMAIL, StubServer.SEED_PASSWORD).run()
        ok as ApiResult.Ok
        assertEquals("guard", ok.value.role)
        assertTrue(ok.value.accessToken.isNotBlank())

        val refused = SignInRequest(StubServer.SEED_EMAIL, "wrong").run()
        refused as ApiResult.Err
        assertEquals(401, refused.status)
        assertEquals(
            "No se pudo iniciar sesión: correo o contraseña incorrectos, revísalos e intenta de nuevo.",
            GuardErrorText.sentence(GuardOp.Login, refused),
        )
    }
}
