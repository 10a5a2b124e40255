/*
 * Checks how VodRepository builds requests and parses replies against StandIn, with a fresh
 * sign-in before each test. itemRequests keeps only the /Items calls from the server log, and the
 * log is cleared after login so only the test's own calls remain.
 */
package com.valtevik.tv.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class VodRepositoryTest {
    @Before fun signIn() {
        StandIn.start()
        assertTrue(runBlocking { AuthRepository.login("valtevik-tv", "") })
        StandIn.clearLog()
    }

    private fun itemRequests() = StandIn.requests.filter { "/Items?" in it }

    @Test fun librariesHideListsAndFilterByType() = runBlocking {
        // With no type every library comes back in server order; a type keeps only the matching
        // libraries.
        assertEquals(listOf("lib-films", "lib-family", "lib-series"), VodRepository.getLibraries().map { it.id })
        assertEquals(listOf("lib-films", "lib-family"), VodRepository.getLibraries("movies").map { it.id })
        assertEquals(listOf("lib-series"), VodRepository.getLibraries("tvshows").map { it.id })
    }

    @Test fun itemsSendPagingParentOnlyForALibraryAndYears() = runBlocking {
        // 65 movies over all libraries: the second page of 60 holds the last 5.
        assertEquals(5, VodRepository.getItems("", "Movie", startIndex = 60, limit = 60).size)
        val all = itemRequests().single()
        assertTrue(all, "StartIndex=60&Limit=60" in all)
        assertTrue(all, "ParentId" !in all && "Years" !in all)
        StandIn.clearLog()
        // A library id and a year add ParentId and Years; paging defaults to index 0 and 60 items.
        val films = VodRepository.getItems("lib-family", "Movie", year = 2019)
        assertEquals(listOf("Puppy Harbour", "Sleepy Whale"), films.map { it.name })
        val one = itemRequests().single()
        assertTrue(one, "ParentId=lib-family" in one && "Years=2019" in one && "StartIndex=0&Limit=60" in one)
    }

    @Test fun blankSearchAsksNothingAndDetailsGiveMinutes() = runBlocking {
        // A whitespace-only query returns empty without any /Items request.
        assertEquals(emptyList<Any>(), VodRepository.search("   "))
        assertEquals(emptyList<String>(), itemRequests())
        // Details give the runtime in whole minutes.
        assertEquals(104, VodRepository.getDetails("mv001")!!.runtimeMinutes)
    }
}
