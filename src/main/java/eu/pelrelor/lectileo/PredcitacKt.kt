package eu.pelrelor.lectileo
