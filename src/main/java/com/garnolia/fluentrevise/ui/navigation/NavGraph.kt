/*
 * Builds the app's navigation host, which maps four string routes to screens and turns each
 * screen's callbacks into route changes. Every move uses a 100 ms fade combined with a horizontal
 * slide, leftward when pushing and rightward when popping. The flow runs welcome, then login, then
 * home, then learning, with back-stack trimming when moving between login and home.
 */
package com.garnolia.fluentrevise.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.garnolia.fluentrevise.ui.screen.LoginScreen
import com.garnolia.fluentrevise.ui.screen.WelcomeScreen
import com.garnolia.fluentrevise.ui.screen.home.HomeScreen

/**
 * startDestination must equal one of the route strings registered below; a caller may pass its own
 * controller in place of the remembered default.
 */
@Composable
fun AppNavGraph(
    navController: NavHostController= rememberNavController(),
    startDestination: String = "welcome_screen"
){
    NavHost(
        navController = navController,
        startDestination = startDestination,
        enterTransition = {
            fadeIn(animationSpec = tween(100)) + slideIntoContainer(
                animationSpec = tween(100),
                towards = AnimatedContentTransitionScope.SlideDirection.Left
            )
        },
        exitTransition = {
            fadeOut(animationSpec = tween(100)) + slideOutOfContainer(
                animationSpec = tween(100),
                towards = AnimatedContentTransitionScope.SlideDirection.Left
            )
        },
        popEnterTransition = {
            fadeIn(animationSpec = tween(100)) + slideIntoContainer(
                animationSpec = tween(100),
                towards = AnimatedContentTransitionScope.SlideDirection.Right
            )
        },
        popExitTransition = {
            fadeOut(animationSpec = tween(100)) + slideOutOfContainer(
                animationSpec = tween(100),
                towards = AnimatedContentTransitionScope.SlideDirection.Right
            )
        }
    ) {
        composable("welcome_screen") { WelcomeScreen { navController.navigate("login_screen") } }
        composable("login_screen") {
            LoginScreen {
                navController.navigate("home_screen") {
                    // With the stack welcome, login, popping up to welcome inclusive leaves only
                    // home, so back from home closes the graph instead of returning to login.
                    popUpTo("welcome_screen") { inclusive = true }
                }
            }
        }
       composable("home_screen") {
           HomeScreen(
               onNavigateToLearning = { navController.navigate("learning_screen") },
                onNavigateToLogin = {
                    navController.navigate("login_screen") {
                        // Removing home leaves login alone on the stack, so back from login also
                        // ends navigation rather than reopening home.
                        popUpTo("home_screen") { inclusive = true }
                    }
                }
           )
       }
        composable("learning_screen"){
            // This route takes no callbacks, so leaving it depends on system back popping to home.
            Text("로딩 중입니다.")
        }
    }
}
