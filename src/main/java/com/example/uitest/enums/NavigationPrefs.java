package com.example.uitest.enums;

public enum NavigationPrefs {
	NAV_WAZE,
	NAV_GOOGLE
}
